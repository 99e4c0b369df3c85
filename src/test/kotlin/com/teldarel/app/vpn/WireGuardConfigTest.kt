/*
 * Renders a WireGuard config from freshly generated key pairs and parses it back with the
 * wireguard library's Config.parse, so each tunnel setting is checked as the library reads it; a
 * second test pins how endpointTimeoutMs divides the connect budget.
 */
package com.teldarel.app.vpn

import com.teldarel.app.data.WireGuardTransportPolicy
import com.teldarel.app.data.WireGuardTunnelConfig
import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.util.Optional
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WireGuardConfigTest {
    @Test
    fun renderedConfigParsesBackToTheTunnelSettings() {
        val client = KeyPair()
        val server = KeyPair()
        // Positional fields, as the assertions match them: server key, primary endpoint, endpoint
        // candidates, addresses, DNS servers, allowed IPs, MTU and keepalive seconds.
        val tunnel = WireGuardTunnelConfig(
            server.publicKey.toBase64(), "vpn.example.com:51820", listOf("198.51.100.7:443"),
            listOf("10.8.0.2/32", "fd00::2/128"), listOf("1.1.1.1", "9.9.9.9"), listOf("0.0.0.0/0", "::/0"), 1_280, 25,
        )
        fun parse(text: String) = Config.parse(text.byteInputStream())
        val parsed = parse(buildWireGuardConfig(client.privateKey.toBase64(), tunnel, "198.51.100.7:443"))
        val face = parsed.`interface`
        assertEquals(client.publicKey, face.keyPair.publicKey)
        assertEquals(setOf(InetNetwork.parse("10.8.0.2/32"), InetNetwork.parse("fd00::2/128")), face.addresses)
        assertEquals(setOf(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("9.9.9.9")), face.dnsServers)
        assertEquals(Optional.of(1_280), face.mtu)
        val peer = parsed.peers.single()
        assertEquals(server.publicKey, peer.publicKey)
        assertEquals("198.51.100.7:443", peer.endpoint.get().let { "${it.host}:${it.port}" })
        assertEquals(setOf(InetNetwork.parse("0.0.0.0/0"), InetNetwork.parse("::/0")), peer.allowedIps)
        assertEquals(Optional.of(25), peer.persistentKeepalive)
        // With no endpoint argument, the peer gets the tunnel's primary host.
        assertEquals("vpn.example.com", parse(buildWireGuardConfig(client.privateKey.toBase64(), tunnel)).peers.single().endpoint.get().host)
    }

    @Test
    fun endpointTimeoutSplitsTheBudgetWithinItsBounds() {
        val policy = WireGuardTransportPolicy(12_000, 8_000, 8)
        // The results fit an even split of the 12 s budget capped at 8 s. Three endpoints get 4 s
        // each, one or zero get 8 s, and eight get 2 s rather than 1.5 s, so a lower bound
        // applies.
        assertEquals(listOf(4_000L, 8_000L, 8_000L, 2_000L), listOf(3, 1, 0, 8).map { endpointTimeoutMs(it, policy) })
    }
}
