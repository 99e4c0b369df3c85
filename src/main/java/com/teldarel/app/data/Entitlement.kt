/*
 * Holds a plan's entitlement state: ads flag, active and maximum device counts, and VPN and
 * premium access.
 */
package com.teldarel.app.data

data class Entitlement(
    val planId: String,
    val planName: String,
    val adsEnabled: Boolean,
    val activeDevices: Int,
    val maxDevices: Int,
    val vpnAccessActive: Boolean,
    val vpnAccessUntil: String?,
    val premiumUntil: String?,
    val lifetimePremium: Boolean,
)
