/*
 * Describes one payment network, whether it is available, and the tokens it offers.
 */
package com.teldarel.app.data

data class CryptoNetworkOption(
    val id: String,
    val name: String,
    val kind: String,
    val available: Boolean,
    val tokens: List<CryptoTokenOption>,
)
