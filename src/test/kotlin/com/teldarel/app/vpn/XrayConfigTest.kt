/*
 * Checks the pure Xray helpers: the JSON that buildXrayConfig emits and the input it refuses, how
 * xrayAppRouting splits packages into allowed and disallowed sets, how renreNo core responses are
 * read, and the clamp on reconnect delays.
 */
package com.teldarel.app.vpn

import com.teldarel.app.data.AppRoutingMode
import com.teldarel.app.data.VpnPreferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XrayConfigTest {
    /**
     * The path has surrounding spaces and no leading slash, so the test can see it trimmed and
     * given a slash. The fields run address, port, client ID, public key, short ID, path and
     * server name.
     */
    private val endpoint = XrayEndpoint("203.0.113.5", 443, "uuid", "pub", "ab12", " api ", "example.com")

    /**
     * Reads the xhttpSettings of the first outbound, the proxy one.
     */
    private fun xhttp(config: JSONObject) =
        config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("xhttpSettings")

    @Test
    fun configCarriesEndpointFdAndRulesInOrder() {
        val config = JSONObject(buildXrayConfig(endpoint, 42, compatibleMode = true, russianServicesBypass = true))
        // The descriptor goes into env as a string, not a number.
        assertEquals("42", config.getJSONObject("env").getString("xray.tun.fd"))
        assertEquals("/api", xhttp(config).getString("path"))
        // compatibleMode selects packet-up, while the default (checked below) gives auto.
        assertEquals("packet-up", xhttp(config).getString("mode"))
        val rules = config.getJSONObject("routing").getJSONArray("rules")
        // With Russian service bypass on, the direct rule for those domains comes first and the
        // blocked rule second; the plain config below keeps a single rule.
        assertEquals(listOf("direct", "blocked"), (0 until rules.length()).map { rules.getJSONObject(it).getString("outboundTag") })
        val domains = rules.getJSONObject(0).getJSONArray("domain")
        // Domains come out sorted and prefixed with domain:, so their order is deterministic.
        assertEquals(RUSSIAN_SERVICE_DOMAINS.sorted().map { "domain:$it" }, (0 until domains.length()).map(domains::getString))
        val plain = JSONObject(buildXrayConfig(endpoint, 0))
        assertEquals("auto", xhttp(plain).getString("mode"))
        assertEquals(1, plain.getJSONObject("routing").getJSONArray("rules").length())

        // Each required field is refused on its own. Strings of spaces count as missing, and port
        // 0 counts as invalid.
        val refusals = listOf(
            endpoint.copy(address = " ") to "Xray address is missing",
            endpoint.copy(port = 0) to "Xray port is invalid",
            endpoint.copy(clientId = "") to "Xray client ID is missing",
            endpoint.copy(publicKey = "") to "Xray public key is missing",
            endpoint.copy(shortId = "") to "Xray short ID is missing",
            endpoint.copy(serverName = "") to "Xray server name is missing",
            endpoint.copy(path = "  ") to "Xray path is missing",
        )
        for ((bad, message) in refusals) {
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { buildXrayConfig(bad, 3) }.message)
        }
        // A negative descriptor is refused, while 0, used for the plain config above, is accepted.
        assertEquals("TUN file descriptor is invalid", assertThrows(IllegalArgumentException::class.java) { buildXrayConfig(endpoint, -1) }.message)
    }

    @Test
    fun appRoutingKeepsOwnPackageAndInstalledRussianServicesOutOfTheTunnel() {
        val self = "com.teldarel.app"
        val ozon = "ru.ozon.app.android"
        // The selection holds an uninstalled package and the app's own package, and the installed
        // set adds a Russian service that the user did not select.
        fun routing(mode: AppRoutingMode, bypass: Boolean = true) = xrayAppRouting(
            VpnPreferences(appRoutingMode = mode, appPackages = setOf("org.browser", ozon, "org.missing", self), russianServicesBypass = bypass),
            self, setOf("org.browser", ozon, "ru.fns.lkfl", self),
        )
        // In ALL mode nothing is listed as allowed. The own package and every installed Russian
        // service, selected or not, are kept out of the tunnel.
        assertEquals(XrayAppRouting(disallowedApplications = setOf(ozon, "ru.fns.lkfl", self)), routing(AppRoutingMode.ALL))
        // ONLY keeps the selected packages that are installed, minus the own package and the
        // Russian service; the uninstalled one is dropped.
        assertEquals(XrayAppRouting(allowedApplications = setOf("org.browser")), routing(AppRoutingMode.ONLY))
        // BYPASS disallows the installed selected packages plus the installed Russian services and
        // the own package.
        assertEquals(XrayAppRouting(disallowedApplications = setOf("org.browser", ozon, "ru.fns.lkfl", self)), routing(AppRoutingMode.BYPASS))
        // With bypass off, only the own package stays out.
        assertEquals(XrayAppRouting(disallowedApplications = setOf(self)), routing(AppRoutingMode.ALL, bypass = false))
    }

    @Test
    fun renreNoResponsesMustSucceedAndReconnectDelaysAreClamped() {
        // Each failure surfaces as an IllegalStateException carrying the core's error text, or a
        // fixed message when the response has none.
        fun failure(block: () -> Unit) = assertThrows(IllegalStateException::class.java, block).message
        requireSuccessfulRenreNoResponse("""{"success":true}""")
        assertEquals("boom", failure { requireSuccessfulRenreNoResponse("""{"success":false,"error":"boom"}""") })
        assertEquals("renreNo request failed", failure { requireSuccessfulRenreNoResponse("{}") })

        assertEquals(true, xrayRunningFromResponse("""{"success":true,"data":{"running":true}}"""))
        assertEquals(false, xrayRunningFromResponse("""{"success":true,"data":{"running":false}}"""))
        assertEquals("renreNo state response does not contain data", failure { xrayRunningFromResponse("""{"success":true}""") })
        assertEquals("renreNo state response does not contain running", failure { xrayRunningFromResponse("""{"success":true,"data":{}}""") })
        assertEquals("core gone", failure { xrayRunningFromResponse("""{"success":false,"error":"core gone"}""") })

        // Counts of 0 and below give 1.2 s, 3 gives 10 s, and 5 or more is capped at 30 s.
        assertEquals(listOf(1_200L, 1_200L, 10_000L, 30_000L, 30_000L), listOf(-1, 0, 3, 5, 9).map(::xrayReconnectDelayMillis))
    }
}
