/*
 * Carries one endpoint's address, port, identifiers, keys and expected exit IP.
 */
package com.teldarel.app.data

data class XrayClientConfig(
    val address: String,
    val port: Int,
    val clientId: String,
    val publicKey: String,
    val shortId: String,
    val path: String,
    val serverName: String,
    val expectedExitIp: String
)
