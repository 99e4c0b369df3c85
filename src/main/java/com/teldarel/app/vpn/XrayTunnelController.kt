/*
 * Drives the Xray VPN service from coroutine callers by sending it intents and then waiting on its
 * shared connection state flow. The mutex makes connect and disconnect run one at a time, and
 * connectAttempt and disconnectUnlocked assume the caller already holds it. connect passes the
 * preferred transport mode to attempts, whose callback runs connectAttempt with the mode it
 * supplies. Any failure or timeout in an attempt stops the service before the error is rethrown.
 */
package com.teldarel.app.vpn

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.teldarel.app.data.VpnPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class XrayTunnelController(context: Context) {
    private val context = context.applicationContext
    private val mutex = Mutex()
    private val attempts = XrayConnectionAttempts()

    suspend fun connect(
        endpoint: XrayEndpoint,
        preferences: VpnPreferences = VpnPreferences(),
    ) = mutex.withLock {
        // A blank clientId fails with IllegalArgumentException before any intent is sent.
        require(endpoint.clientId.isNotBlank()) { "Test Xray credentials are not configured" }
        attempts.connect(preferences.transportMode) { transport ->
            connectAttempt(endpoint, preferences.copy(transportMode = transport))
        }
    }

    private suspend fun connectAttempt(
        endpoint: XrayEndpoint,
        preferences: VpnPreferences,
    ) {
        val intent = Intent(context, XrayVpnService::class.java)
            .setAction(XrayVpnService.ACTION_CONNECT)
            .putExtra("xray_endpoint", endpointToJson(endpoint))
            .putExtra(
                "vpn_preferences",
                vpnPreferencesToJson(preferences),
            )
        XrayVpnService.prepareForConnect()

        try {
            ContextCompat.startForegroundService(context, intent)

            // An ERROR state throws from inside this block, and that exception passes through
            // withTimeoutOrNull, so connected is either true or null.
            val connected = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
                val state = XrayVpnService.connectionState.first {
                    it == XrayServiceState.CONNECTED || it == XrayServiceState.ERROR
                }
                if (state != XrayServiceState.CONNECTED) {
                    throw XrayConnectionException(
                        XrayVpnService.latestFailure() ?: "Xray failed to start",
                    )
                }
                true
            }
            // Null means no CONNECTED or ERROR state was seen within 30 seconds, and the service's
            // latest failure text is added to the message when there is one.
            if (connected != true) {
                val detail = XrayVpnService.latestFailure()
                throw XrayConnectionException(
                    if (detail != null) {
                        "Xray connection timed out: $detail"
                    } else {
                        "Xray connection timed out"
                    },
                )
            }
        } catch (error: Throwable) {
            // Tear down the half-started tunnel before propagating the failure.
            withContext(NonCancellable) { runCatching { disconnectUnlocked() } }
            // Catching Throwable also covers cancellation, so NonCancellable lets the stop still
            // run, and runCatching keeps a stop timeout from replacing the original error.
            throw error
        }
    }

    suspend fun disconnect() = mutex.withLock {
        disconnectUnlocked()
    }

    /**
     * Does not take the mutex, so it can run while a connect or disconnect is in progress.
     */
    suspend fun isHandshakeActive(): Boolean = withContext(Dispatchers.IO) {
        XrayVpnService.isCoreRunning()
    }

    private suspend fun disconnectUnlocked() {
        context.startService(
            Intent(context, XrayVpnService::class.java).setAction(XrayVpnService.ACTION_STOP),
        )
        // Throws a timeout exception if STOPPED is not seen within 5 seconds.
        withTimeout(STOP_TIMEOUT_MS) {
            XrayVpnService.connectionState.first { it == XrayServiceState.STOPPED }
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 30_000L
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
