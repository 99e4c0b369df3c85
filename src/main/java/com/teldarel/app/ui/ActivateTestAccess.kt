/*
 * Sends the entered test access code and token to the control API, then either stores the returned
 * entitlement and its status or picks an error message by error code; both paths show a snackbar
 * and then clear the loading flag.
 */
package com.teldarel.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.ControlApiException
import com.teldarel.app.data.Entitlement

internal suspend fun activateTestAccess(
    client: ControlApiClient,
    token: String,
    testAccessCode: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    entitlementState: MutableState<Entitlement?>,
    accountStatus: MutableState<String?>,
    testAccessLoading: MutableState<Boolean>,
) {
    runCatching { client.activateTestAccess(token, testAccessCode.value) }
        .onSuccess { activated ->
            entitlementState.value = activated
            accountStatus.value = entitlementStatus(activated)
            // Cleared only on success, so a rejected code stays in the field.
            testAccessCode.value = ""
            snackbarHostState.showSnackbar("Тестовый доступ активирован на 72 часа")
        }
        .onFailure { error ->
            val message = when ((error as? ControlApiException)?.errorCode) {
                "invalid_test_access_code" -> "Неверный тестовый код"
                "test_access_code_used" -> "Этот тестовый код уже использован"
                else -> "Не удалось активировать тестовый доступ"
            }
            snackbarHostState.showSnackbar(message)
        }
    // Runs only after the snackbar's suspending show call returns, so loading stays true while the
    // message is displayed.
    testAccessLoading.value = false
}
