/*
 * Removes a device from the account, fetches the account again, and applies it to the shared
 * states or records a dialog error.
 */
package com.teldarel.app.ui

import androidx.compose.runtime.MutableState
import com.teldarel.app.data.AccountSnapshot
import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.Entitlement

internal suspend fun removeDeviceAccount(
    api: ControlApiClient,
    token: String,
    deviceId: String,
    accountSnapshot: MutableState<AccountSnapshot?>,
    entitlement: MutableState<Entitlement?>,
    accountStatus: MutableState<String?>,
    accountDialogError: MutableState<String?>,
    accountDialogLoading: MutableState<Boolean>,
) {
    // Both calls share one runCatching, so a failure in either one reports an error, and the
    // account is applied only when both succeed.
    runCatching {
        api.removeAccountDevice(token, deviceId)
        // The fetched account, not the result of the removal, becomes the block's value and is
        // passed to applyAccount.
        api.fetchAccount(token)
    }
        .onSuccess { applyAccount(accountSnapshot, entitlement, accountStatus, accountDialogError, it) }
        .onFailure { accountDialogError.value = accountError(it) }
    accountDialogLoading.value = false
}
