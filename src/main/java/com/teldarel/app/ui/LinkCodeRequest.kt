/*
 * Requests a link code for the token, stores it in Compose state and shows a snackbar telling the
 * user to send it to the bot. If anything fails, a failure snackbar is shown instead.
 */
package com.teldarel.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldarel.app.data.ControlApiClient

public suspend inline fun requestLinkCode(
    client: ControlApiClient,
    token: String,
    snackbarHostState: SnackbarHostState,
    linkCode: MutableState<String?>,
    linkCodeLoading: MutableState<Boolean>,
) {
    try {
        val result = client.createLinkCode(token)
        linkCode.value = result.code
        // showSnackbar suspends until the snackbar is dismissed, so the finally block clears the
        // loading flag only after that.
        snackbarHostState.showSnackbar("Код готов. Отправьте боту /link ${result.code}")
    } catch (_: Exception) {
        snackbarHostState.showSnackbar("Не удалось получить код привязки")
    } finally {
        linkCodeLoading.value = false
    }
}
