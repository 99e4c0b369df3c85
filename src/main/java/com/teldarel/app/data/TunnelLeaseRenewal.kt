/*
 * Carries a tunnel ID with an expiry string, without any tunnel configuration.
 */
package com.teldarel.app.data

data class TunnelLeaseRenewal(
    val tunnelId: String,
    val expiresAt: String,
)
