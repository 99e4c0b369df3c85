/*
 * Ties a tunnel and server ID to an expiry string and the WireGuard configuration.
 */
package com.teldarel.app.data

data class TunnelLease(
    val tunnelId: String,
    val serverId: String,
    val expiresAt: String,
    val config: WireGuardTunnelConfig,
)
