package com.teldarel.app.vpn

/**
 * Typed Xray endpoint used by the on-device Xray core.
 */
data class XrayEndpoint(
    val address: String,
    val port: Int,
    val clientId: String,
    val publicKey: String,
    val shortId: String,
    val path: String,
    val serverName: String,
)
