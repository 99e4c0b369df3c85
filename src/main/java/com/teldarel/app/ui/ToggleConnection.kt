package com.teldarel.app.ui

import android.content.Context
import android.content.Intent
import android.net.VpnService

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.SessionStore
import com.teldarel.app.domain.VpnConnectionState
import com.teldarel.app.vpn.XrayTunnelController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Disconnects a connected tunnel and revokes its lease; otherwise asks for VPN consent through the
 * launcher, or, with consent given, raises connectionRequest for the screen to connect.
 */
internal fun toggleConnection(
    controlApi: ControlApiClient,
    context: Context,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    connectionState: MutableState<VpnConnectionState>,
    accessToken: MutableState<String?>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    connectionRequest: MutableState<Int?>,
    sessionStore: SessionStore,
    tunnelController: XrayTunnelController,
    activeTunnelId: MutableState<String?>,
    activeTunnelExpiresAt: MutableState<String?>,
) {
    when (connectionState.value) {
        VpnConnectionState.CONNECTING -> Unit
        VpnConnectionState.CONNECTED -> scope.launch {
            runCatching { tunnelController.disconnect() }
            val token = accessToken.value ?: sessionStore.accessToken
            val leaseId = activeTunnelId.value
            activeTunnelId.value = null
            activeTunnelExpiresAt.value = null
            connectionState.value = VpnConnectionState.DISCONNECTED
            if (token != null && leaseId != null) {
                runCatching { controlApi.revokeXrayLease(token, leaseId) }
                    .onFailure { snackbarHostState.showSnackbar("VPN отключён, но сервер не подтвердил завершение") }
            }
        }
        else -> {
            if (accessToken.value == null) {
                scope.launch { snackbarHostState.showSnackbar("Сессия ещё не готова, попробуйте позже") }
                return
            }
            val consent = VpnService.prepare(context)
            if (consent != null) {
                vpnPermissionLauncher.launch(consent)
            } else {
                connectionRequest.value = (connectionRequest.value ?: 0) + 1
            }
        }
    }
}
