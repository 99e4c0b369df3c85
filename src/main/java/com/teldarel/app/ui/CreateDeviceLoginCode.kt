/*
 * Asks the control API for a device login code and stores it on success or stores an error message
 * on failure, then turns off the dialog's loading flag.
 */
package com.teldarel.app.ui

import androidx.compose.runtime.MutableState
import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.DeviceLoginCode

internal suspend fun createDeviceLoginCode(
    api: ControlApiClient,
    token: String,
    deviceLoginCode: MutableState<DeviceLoginCode?>,
    accountDialogError: MutableState<String?>,
    accountDialogLoading: MutableState<Boolean>,
) {
    runCatching { api.createDeviceLoginCode(token) }
        .onSuccess { deviceLoginCode.value = it }
        .onFailure { accountDialogError.value = accountError(it) }
    // This runs after either outcome, so the dialog leaves its loading state even when the request
    // fails.
    accountDialogLoading.value = false
}
