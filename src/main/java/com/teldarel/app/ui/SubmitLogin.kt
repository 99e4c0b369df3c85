/*
 * Logs in to an account with email, password and device name, authorised by the given access
 * token. The returned snapshot is passed to applyAccount along with the snapshot, entitlement,
 * status and dialog error states. A failure is turned into text by accountError and shown in the
 * dialog error state.
 */
package com.teldarel.app.ui

import androidx.compose.runtime.MutableState
import com.teldarel.app.data.AccountSnapshot
import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.Entitlement

suspend fun submitLogin(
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
    // runCatching sends any exception thrown by the client call into onFailure, so a failed login
    // does not throw out of this function.
    runCatching {
        client.loginAccount(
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

    // Runs after either branch, so the dialog's loading flag is reset whether login succeeded or
    // failed.
    accountDialogLoadingState.value = false
}
