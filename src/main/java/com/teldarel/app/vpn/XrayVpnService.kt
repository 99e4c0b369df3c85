/*
 * Stores VPN preferences and the server endpoint as JSON strings, turns preferences into per-app
 * tunnel rules, and runs a VpnService that builds the TUN interface and drives the Xray core
 * through RenreNo.invoke requests. An ACTION_CONNECT intent launches a session coroutine. The
 * coroutine decodes both extras, establishes the tunnel, starts the core and polls it, and retries
 * according to autoReconnect. Connection state and the last failure message live in the companion
 * object, so callers observe connectionState and latestFailure without binding to the service, and
 * prepareForConnect resets both before an attempt.
 */
package com.teldarel.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.teldarel.app.R
import com.teldarel.app.data.AppRoutingMode
import com.teldarel.app.data.VpnPreferences
import java.net.InetAddress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import renreNo.RenreNo

/**
 * Packages are sorted so equal sets always produce the same string, and the routing mode is stored
 * by enum name, which vpnPreferencesFromJson reads back with valueOf.
 */
fun vpnPreferencesToJson(value: VpnPreferences): String = JSONObject()
    .put("killSwitch", value.killSwitch)
    .put("autoReconnect", value.autoReconnect)
    .put("connectOnLaunch", value.connectOnLaunch)
    .put("transportMode", value.transportMode)
    .put("appRoutingMode", value.appRoutingMode.name)
    .put("appPackages", JSONArray(value.appPackages.sorted()))
    .put("russianServicesBypass", value.russianServicesBypass)
    .toString()

fun vpnPreferencesFromJson(value: String): VpnPreferences {
    val json = JSONObject(value)
    // A missing appPackages array yields an empty set rather than an exception, and every other
    // key has a default. So "{}" decodes to killSwitch and autoReconnect on, connectOnLaunch and
    // the bypass off, and transport "auto".
    val packages = json.optJSONArray("appPackages") ?: JSONArray()
    return VpnPreferences(
        killSwitch = json.optBoolean("killSwitch", true),
        autoReconnect = json.optBoolean("autoReconnect", true),
        connectOnLaunch = json.optBoolean("connectOnLaunch", false),
        transportMode = json.optString("transportMode", "auto"),
        // Unknown or malformed modes fall back to routing all apps.
        appRoutingMode = runCatching {
            AppRoutingMode.valueOf(json.optString("appRoutingMode", AppRoutingMode.ALL.name))
        }.getOrDefault(AppRoutingMode.ALL),
        appPackages = buildSet {
            for (index in 0 until packages.length()) {
                // Blank entries are dropped and repeats collapse in the set, so ["a", "", "a"]
                // becomes {a}.
                packages.optString(index).takeIf(String::isNotBlank)?.let(::add)
            }
        },
        russianServicesBypass = json.optBoolean("russianServicesBypass", false),
    )
}

/**
 * Packages are intersected with installedPackages because VpnService.Builder rejects names of apps
 * that are not installed, and the default treats every selected package as installed. Example:
 * BYPASS with appPackages {a, b}, installed {a, self}, vpnPackageName self and the bypass off
 * gives disallowed {a, self}.
 */
fun xrayAppRouting(
    preferences: VpnPreferences,
    vpnPackageName: String,
    installedPackages: Set<String> = preferences.appPackages + vpnPackageName,
): XrayAppRouting {
    val russianServices = if (preferences.russianServicesBypass) {
        RUSSIAN_SERVICE_PACKAGES.intersect(installedPackages)
    } else {
        emptySet()
    }
    val selectedPackages = preferences.appPackages.intersect(installedPackages)
    // The VPN app itself is never routed through the tunnel.
    return when (preferences.appRoutingMode) {
        AppRoutingMode.ALL -> XrayAppRouting(
            disallowedApplications = russianServices + vpnPackageName,
        )
        // In this mode Russian service packages are kept out by removing them from the allowed
        // list, while the other two modes add them to the disallowed list.
        AppRoutingMode.ONLY -> XrayAppRouting(
            allowedApplications = (selectedPackages - russianServices) - vpnPackageName,
        )
        AppRoutingMode.BYPASS -> XrayAppRouting(
            disallowedApplications = selectedPackages + russianServices + vpnPackageName,
        )
    }
}

fun endpointToJson(endpoint: XrayEndpoint): String = JSONObject()
    .put("address", endpoint.address)
    .put("port", endpoint.port)
    .put("clientId", endpoint.clientId)
    .put("publicKey", endpoint.publicKey)
    .put("shortId", endpoint.shortId)
    .put("path", endpoint.path)
    .put("serverName", endpoint.serverName)
    .toString()

/**
 * getString and getInt throw on a missing or mistyped key, and onStartCommand turns that into the
 * "Xray endpoint is invalid" failure.
 */
fun endpointFromJson(value: String): XrayEndpoint {
    val json = JSONObject(value)
    return XrayEndpoint(
        address = json.getString("address"),
        port = json.getInt("port"),
        clientId = json.getString("clientId"),
        publicKey = json.getString("publicKey"),
        shortId = json.getString("shortId"),
        path = json.getString("path"),
        serverName = json.getString("serverName"),
    )
}

/**
 * Runs the Xray core over a TUN interface built from the preferences. A first start that fails
 * ends in ERROR, so XrayTunnelController can try the next transport; a core that stops later is
 * restarted when autoReconnect is on. With killSwitch on, the TUN stays up while the core is down,
 * so no traffic leaves outside the tunnel.
 */
class XrayVpnService : VpnService() {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, and onDestroy cancels
     * the scope together with any running session.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Each connect cancels the current session before launching a new one.
     */
    private var session: Job? = null
    /**
     * The tunnel is kept across reconnects and new connects, so an open tunnel is reused and
     * routing changes apply only after it has been closed.
     */
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                startForeground(NOTIFICATION_ID, notification())
                session?.cancel()
                session = scope.launch {
                    val request = runCatching {
                        // A missing endpoint extra becomes an empty string, which JSONObject
                        // rejects. Missing preferences decode to defaults.
                        endpointFromJson(intent.getStringExtra("xray_endpoint").orEmpty()) to
                            vpnPreferencesFromJson(intent.getStringExtra("vpn_preferences") ?: "{}")
                    }
                    request.onSuccess { (endpoint, preferences) -> run(endpoint, preferences) }
                        .onFailure { fail(false, "Xray endpoint is invalid") }
                }
            }
            ACTION_STOP -> stop()
        }
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY
    }

    /**
     * Revoking VPN permission tears everything down the same way ACTION_STOP does.
     */
    override fun onRevoke() = stop()

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun run(endpoint: XrayEndpoint, preferences: VpnPreferences) {
        var attempt = 0
        var connected = false
        // connected stays true after the first successful start. From then on, every start failure
        // or core exit retries while autoReconnect is on. attempt returns to 0 after each
        // successful start, so the reconnect delay sequence begins again.
        while (true) {
            try {
                startCore(endpoint, preferences)
                // startCore does not suspend, so a cancellation that arrives while it runs is only
                // noticed here, which keeps a cancelled session from reporting CONNECTED.
                currentCoroutineContext().ensureActive()
                attempt = 0
                connected = true
                state.value = XrayServiceState.CONNECTED
                // Polls the core, and delay is also where a cancellation of the session takes
                // effect.
                while (isCoreRunning()) delay(CORE_CHECK_INTERVAL_MS)
                failure = "Xray core stopped"
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                failure = error.message ?: "Xray failed to start"
            }
            // Example: if the first start throws, connected is false, so the session ends in ERROR
            // even with autoReconnect on.
            if (!connected || !preferences.autoReconnect) {
                fail(preferences.killSwitch, failure)
                return
            }
            state.value = XrayServiceState.STARTING
            delay(xrayReconnectDelayMillis(attempt++))
        }
    }

    private fun startCore(endpoint: XrayEndpoint, preferences: VpnPreferences) {
        // Builder.establish returns null when VPN permission is missing or revoked, and that null
        // becomes the exception below.
        val tun = tunnel ?: establish(preferences)?.also { tunnel = it }
            ?: throw XrayConnectionException("VPN permission is not granted")
        // Only transportMode "backup" selects compatibleMode; any other value, including "auto",
        // does not.
        val config = buildXrayConfig(
            endpoint,
            tun.fd,
            compatibleMode = preferences.transportMode == "backup",
            russianServicesBypass = preferences.russianServicesBypass,
        )
        requireSuccessfulRenreNoResponse(RenreNo.invoke(renreNoRequest("runXray", JSONObject().put("config", config))))
        // A successful response alone is not enough, because the core must also report that it is
        // running.
        if (!isCoreRunning()) throw XrayConnectionException("Xray core is not running")
    }

    private fun establish(preferences: VpnPreferences): ParcelFileDescriptor? {
        val installed = packageManager.getInstalledApplications(0).map { it.packageName }.toSet()
        val routing = xrayAppRouting(preferences, packageName, installed)
        return Builder().run {
            setSession(getString(R.string.app_name))
            setMtu(1_280)
            addAddress(InetAddress.getByName("172.19.0.1"), 30)
            // The default route sends all IPv4 traffic of routed apps into the tunnel.
            addRoute(InetAddress.getByName("0.0.0.0"), 0)
            addDnsServer(InetAddress.getByName("1.1.1.1"))
            routing.allowedApplications.forEach(::addAllowedApplication)
            routing.disallowedApplications.forEach(::addDisallowedApplication)
            // Without the kill switch, apps may bypass the VPN; with it, bypass stays off.
            if (!preferences.killSwitch) allowBypass()
            establish()
        }
    }

    /**
     * keepTunnel leaves the TUN open so routed apps keep no path outside it. failure is set before
     * state, so a reader reacting to ERROR finds the message.
     */
    private fun fail(keepTunnel: Boolean, message: String?) {
        failure = message
        // Errors from stopping are ignored so cleanup always reaches the state change.
        runCatching { RenreNo.invoke(renreNoRequest("stopXray")) }
        if (!keepTunnel) closeTunnel()
        state.value = XrayServiceState.ERROR
    }

    /**
     * Cancels the session first so its loop stops retrying, then stops the core, closes the tunnel
     * and removes the notification.
     */
    private fun stop() {
        session?.cancel()
        session = null
        runCatching { RenreNo.invoke(renreNoRequest("stopXray")) }
        closeTunnel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        state.value = XrayServiceState.STOPPED
        stopSelf()
    }

    private fun closeTunnel() {
        runCatching { tunnel?.close() }
        tunnel = null
    }

    private fun notification(): Notification {
        // Creating a channel that already exists does not duplicate it, so this runs on every
        // connect.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_bell)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("VPN включён")
            .setOngoing(true)
            .build()
    }

    internal companion object {
        const val ACTION_CONNECT = "com.teldarel.app.CONNECT_XRAY"
        const val ACTION_STOP = "com.teldarel.app.STOP_XRAY"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
        private const val CORE_CHECK_INTERVAL_MS = 5_000L

        /**
         * The state is static, so it outlives service instances and can be read without binding.
         * It starts as STOPPED.
         */
        private val state = MutableStateFlow(XrayServiceState.STOPPED)

        /**
         * Written from the IO session and read by other threads through latestFailure.
         */
        @Volatile
        private var failure: String? = null

        val connectionState: StateFlow<XrayServiceState> = state.asStateFlow()

        /**
         * Clears the last outcome, so a waiting caller sees only the coming attempt.
         */
        fun prepareForConnect() {
            failure = null
            state.value = XrayServiceState.STARTING
        }

        fun latestFailure(): String? = failure

        /**
         * Any error from the request or from parsing the response counts as not running, which
         * ends the poll loop and makes startCore fail.
         */
        fun isCoreRunning(): Boolean =
            runCatching { xrayRunningFromResponse(RenreNo.invoke(renreNoRequest("getXrayState"))) }.getOrDefault(false)
    }
}
