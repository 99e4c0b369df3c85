/*
 * Holds a Base64 key pair, exposing the private key only within the module.
 */
package com.teldarel.app.vpn

data class WireGuardKeyMaterial(
    internal val privateKey: String,
    val publicKey: String,
)
