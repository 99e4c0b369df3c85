/*
 * Redeems a login code for this device through the control API, then either applies the returned
 * account to the account, entitlement and status states or records a dialog error.
 */
package com.teldarel.app.ui

import androidx.compose.runtime.MutableState
import com.teldarel.app.data.AccountSnapshot
import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.Entitlement

internal suspend fun redeemLoginCode(
    api: ControlApiClient,
    token: String,
    code: String,
    deviceName: String,
    accountSnapshot: MutableState<AccountSnapshot?>,
    entitlement: MutableState<Entitlement?>,
    accountStatus: MutableState<String?>,
    accountDialogError: MutableState<String?>,
    accountDialogLoading: MutableState<Boolean>,
) {
    // Any exception from the redeem call goes through accountError into the dialog error instead
    // of reaching the caller.
    runCatching { api.redeemDeviceLoginCode(token, code, deviceName) }
        .onSuccess { applyAccount(accountSnapshot, entitlement, accountStatus, accountDialogError, it) }
        .onFailure { accountDialogError.value = accountError(it) }
    // This is cleared after success or failure alike.
    accountDialogLoading.value = false
}
