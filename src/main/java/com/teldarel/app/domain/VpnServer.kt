/*
 * Describes one server entry, where available defaults to true unless it is given.
 */
package com.teldarel.app.domain

data class VpnServer(
    val id: String,
    val country: String,
    val city: String,
    val flag: String,
    val latencyMs: Int,
    val loadPercent: Int,
    val premiumOnly: Boolean,
    val available: Boolean = true
)
