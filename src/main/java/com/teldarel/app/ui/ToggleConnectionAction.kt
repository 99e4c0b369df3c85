/*
 * Packages the VPN connect/disconnect toggle as a no-argument function object. It captures the API
 * client, permission launcher, session store, tunnel controller and the connection, token and
 * tunnel state holders. Every call hands them all to toggleConnection.
 */
package com.teldarel.app.ui

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.SessionStore
import com.teldarel.app.domain.VpnConnectionState
import com.teldarel.app.vpn.XrayTunnelController

import kotlinx.coroutines.CoroutineScope

/**
 * The fields keep the MutableState holders themselves, not their values. Each invocation therefore
 * sees the current token, connection state and tunnel id, not those present at construction.
 */
internal class ToggleConnectionAction(
    private val controlApi: ControlApiClient,
    private val context: Context,
    private val vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val connectionState: MutableState<VpnConnectionState>,
    private val accessToken: MutableState<String?>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val connectionRequest: MutableState<Int?>,
    private val sessionStore: SessionStore,
    private val tunnelController: XrayTunnelController,
    private val activeTunnelId: MutableState<String?>,
    private val activeTunnelExpiresAt: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The argument order must match toggleConnection's parameters. accessToken, activeTunnelId
        // and activeTunnelExpiresAt are all MutableState<String?>, so swapping two of them would
        // still compile.
        toggleConnection(controlApi, context, vpnPermissionLauncher, connectionState, accessToken, scope, snackbarHostState, connectionRequest, sessionStore, tunnelController, activeTunnelId, activeTunnelExpiresAt)
    }
}
