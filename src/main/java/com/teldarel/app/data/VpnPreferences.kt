/*
 * Holds the user's VPN settings with their defaults; VpnPreferencesStore saves them as JSON and
 * checks transportMode and the app list.
 */
package com.teldarel.app.data

data class VpnPreferences(
    val killSwitch: Boolean = true,
    val autoReconnect: Boolean = true,
    val connectOnLaunch: Boolean = false,
    val transportMode: String = "auto",
    val appRoutingMode: AppRoutingMode = AppRoutingMode.ALL,
    val appPackages: Set<String> = emptySet(),
    val russianServicesBypass: Boolean = false
)
