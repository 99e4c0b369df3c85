/*
 * Plain data for one WireGuard tunnel: peer key, endpoints, addresses, DNS, allowed IPs, MTU and
 * keepalive.
 */
package com.teldarel.app.data

data class WireGuardTunnelConfig(
    val serverPublicKey: String,
    val endpoint: String,
    val endpointCandidates: List<String>,
    val assignedAddresses: List<String>,
    val dnsServers: List<String>,
    val allowedIps: List<String>,
    val mtu: Int,
    val persistentKeepaliveSeconds: Int
)
