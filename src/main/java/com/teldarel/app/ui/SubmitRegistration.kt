/*
 * Registers a new account with email, password and device name, authorised by the given access
 * token, following the same flow as submitLogin. A successful snapshot goes through applyAccount
 * to update the account, entitlement, status and dialog error states. A failure is turned into
 * text by accountError.
 */
package com.teldarel.app.ui

import androidx.compose.runtime.MutableState
import com.teldarel.app.data.AccountSnapshot
import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.Entitlement

suspend fun submitRegistration(
    client: ControlApiClient,
    token: String,
    email: String,
    password: String,
    deviceName: String,
    accountSnapshotState: MutableState<AccountSnapshot?>,
    entitlementState: MutableState<Entitlement?>,
    accountStatusState: MutableState<String?>,
    accountDialogErrorState: MutableState<String?>,
    accountDialogLoadingState: MutableState<Boolean>,
) {
    // Any exception from registerAccount is caught here and handled in onFailure, so this function
    // does not throw on a failed registration.
    runCatching {
        client.registerAccount(
            accessToken = token,
            email = email,
            password = password,
            deviceName = deviceName,
        )
    }.onSuccess { snapshot ->
        applyAccount(
            accountSnapshotState = accountSnapshotState,
            entitlementState = entitlementState,
            accountStatusState = accountStatusState,
            accountDialogErrorState = accountDialogErrorState,
            snapshot = snapshot,
        )
    }.onFailure { error ->
        accountDialogErrorState.value = accountError(error)
    }

    // Cleared after both outcomes so the registration dialog leaves its loading state either way.
    accountDialogLoadingState.value = false
}
