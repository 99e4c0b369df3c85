package com.teldarel.app.ui

import androidx.compose.runtime.MutableState
import com.teldarel.app.data.AccountSnapshot
import com.teldarel.app.data.Entitlement

/**
 * Shows a snapshot the control API returned: the account, its entitlement and status, and clears
 * the dialog error.
 */
internal fun applyAccount(
    accountSnapshotState: MutableState<AccountSnapshot?>,
    entitlementState: MutableState<Entitlement?>,
    accountStatusState: MutableState<String?>,
    accountDialogErrorState: MutableState<String?>,
    snapshot: AccountSnapshot,
) {
    accountSnapshotState.value = snapshot
    entitlementState.value = snapshot.entitlement
    accountStatusState.value = entitlementStatus(snapshot.entitlement)
    accountDialogErrorState.value = null
}
