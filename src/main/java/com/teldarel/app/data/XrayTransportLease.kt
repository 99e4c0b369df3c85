/*
 * Pairs a client config with its lease id, server id and expiry text.
 */
package com.teldarel.app.data

data class XrayTransportLease(
    val leaseId: String,
    val serverId: String,
    val expiresAt: String,
    val config: XrayClientConfig
)
