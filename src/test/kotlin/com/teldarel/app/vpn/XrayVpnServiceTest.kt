/*
 * Runs XrayTunnelController against XrayVpnService under Robolectric. VpnHost delivers the started
 * services, and ShadowTunBuilder records the app routing of the interface. The test checks that
 * connect reaches CONNECTED with the chosen routing and a running core, that disconnect stops the
 * core, and that a config refused at start leaves the service STOPPED.
 */
package com.teldarel.app.vpn

import android.content.Context
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.teldarel.app.VpnHost
import com.teldarel.app.data.AppRoutingMode
import com.teldarel.app.data.VpnPreferences
import com.teldarel.stubs.ShadowTunBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class XrayVpnServiceTest {
    private val host = VpnHost()
    private val controller = XrayTunnelController(ApplicationProvider.getApplicationContext())
    private val endpoint = XrayEndpoint("127.0.0.1", 8443, "client", "public-key", "0a1b2c3d", "xhttp", "api.control-service.example")

    /**
     * Runs the suspend block on an IO coroutine while this thread calls
     * host.deliverStartedServices every 20 ms, so that services the block starts are delivered
     * while it waits. After 20 s it stops pumping and just awaits the result.
     */
    private fun <T> hosted(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { runCatching { block() } }
        val deadline = System.currentTimeMillis() + 20_000
        while (!result.isCompleted && System.currentTimeMillis() < deadline) {
            host.deliverStartedServices()
            Thread.sleep(20)
        }
        // runCatching followed by getOrThrow rethrows the block's failure on the test thread, so
        // assertThrows sees the XrayConnectionException.
        return runBlocking { result.await() }.getOrThrow()
    }

    @Test
    fun serviceRunsTheCoreWithThePreferencesUntilStoppedAndReportsAFailedStart() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The package is installed because the routing drops selected packages that are not
        // installed.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.browser" })
        val preferences = VpnPreferences(transportMode = "main", appRoutingMode = AppRoutingMode.BYPASS, appPackages = setOf("org.example.browser"))
        hosted { controller.connect(endpoint, preferences) }
        assertEquals(XrayServiceState.CONNECTED, XrayVpnService.connectionState.value)
        assertTrue(runBlocking { controller.isHandshakeActive() })
        // BYPASS keeps both the chosen app and the app's own package out of the last established
        // interface.
        assertEquals(setOf("org.example.browser", context.packageName), ShadowTunBuilder.lastRouting?.disallowedApplications)

        hosted { controller.disconnect() }
        assertEquals(XrayServiceState.STOPPED, XrayVpnService.connectionState.value)
        assertFalse(XrayVpnService.isCoreRunning())

        // A blank short ID fails config validation. The connection error keeps the validation
        // message, and the state ends at STOPPED.
        val refused = assertThrows(XrayConnectionException::class.java) {
            hosted { controller.connect(endpoint.copy(shortId = " "), VpnPreferences(transportMode = "backup")) }
        }
        assertEquals("Xray short ID is missing", refused.message)
        assertEquals(XrayServiceState.STOPPED, XrayVpnService.connectionState.value)
    }
}
