package com.teldarel.app.vpn

import com.teldarel.app.data.WireGuardTransportPolicy
import com.teldarel.app.data.WireGuardTunnelConfig

private const val MIN_WIREGUARD_ENDPOINT_TIMEOUT_MS = 2_000L

/**
 * Splits the total budget evenly across endpoints, e.g. 12000 ms over 3 gives 4000 ms each, kept
 * between 2000 ms and the per-endpoint cap; a count of zero is treated as one.
 */
internal fun endpointTimeoutMs(
    endpointCount: Int,
    policy: WireGuardTransportPolicy,
): Long = (policy.totalConnectTimeoutMs / endpointCount.coerceAtLeast(1)).coerceIn(
    MIN_WIREGUARD_ENDPOINT_TIMEOUT_MS,
    policy.endpointConnectTimeoutMs,
)

/**
 * Renders a wg-quick style text config; endpoint defaults to the configured one so callers can try
 * alternates with the same keys.
 */
internal fun buildWireGuardConfig(
    privateKey: String,
    config: WireGuardTunnelConfig,
    endpoint: String = config.endpoint,
): String = buildString {
    appendLine("[Interface]")
    appendLine("PrivateKey = $privateKey")
    // List fields are comma-joined; an empty list yields a key with no value.
    appendLine("Address = ${config.assignedAddresses.joinToString(", ")}")
    appendLine("DNS = ${config.dnsServers.joinToString(", ")}")
    appendLine("MTU = ${config.mtu}")
    appendLine()
    appendLine("[Peer]")
    appendLine("PublicKey = ${config.serverPublicKey}")
    appendLine("Endpoint = $endpoint")
    appendLine("AllowedIPs = ${config.allowedIps.joinToString(", ")}")
    appendLine("PersistentKeepalive = ${config.persistentKeepaliveSeconds}")
}
