package com.teldarel.app.vpn

import com.teldarel.app.data.AppRoutingMode
import com.teldarel.app.data.VpnPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Packages are sorted so equal preferences always serialize to the same string.
 */
fun vpnPreferencesToJson(value: VpnPreferences): String = JSONObject()
    .put("killSwitch", value.killSwitch)
    .put("autoReconnect", value.autoReconnect)
    .put("connectOnLaunch", value.connectOnLaunch)
    .put("transportMode", value.transportMode)
    .put("appRoutingMode", value.appRoutingMode.name)
    .put("appPackages", JSONArray(value.appPackages.sorted()))
    .put("russianServicesBypass", value.russianServicesBypass)
    .toString()

fun vpnPreferencesFromJson(value: String): VpnPreferences {
    val json = JSONObject(value)
    // A missing appPackages array reads as empty, so older saved preferences without it still
    // load.
    val packages = json.optJSONArray("appPackages") ?: JSONArray()
    return VpnPreferences(
        killSwitch = json.optBoolean("killSwitch", true),
        autoReconnect = json.optBoolean("autoReconnect", true),
        connectOnLaunch = json.optBoolean("connectOnLaunch", false),
        transportMode = json.optString("transportMode", "auto"),
        // Unknown or malformed modes fall back to routing all apps.
        appRoutingMode = runCatching {
            AppRoutingMode.valueOf(json.optString("appRoutingMode", AppRoutingMode.ALL.name))
        }.getOrDefault(AppRoutingMode.ALL),
        appPackages = buildSet {
            for (index in 0 until packages.length()) {
                // Blank or non-string entries are dropped and duplicates collapse into the set.
                packages.optString(index).takeIf(String::isNotBlank)?.let(::add)
            }
        },
        russianServicesBypass = json.optBoolean("russianServicesBypass", false),
    )
}

fun xrayAppRouting(
    preferences: VpnPreferences,
    vpnPackageName: String,
    installedPackages: Set<String> = preferences.appPackages + vpnPackageName,
): XrayAppRouting {
    val russianServices = if (preferences.russianServicesBypass) {
        // Only packages present in installedPackages can be bypassed, so a listed service that is
        // not installed adds nothing to the routing sets.
        RUSSIAN_SERVICE_PACKAGES.intersect(installedPackages)
    } else {
        emptySet()
    }
    val selectedPackages = preferences.appPackages.intersect(installedPackages)
    // The VPN app itself is never routed through the tunnel.
    return when (preferences.appRoutingMode) {
        AppRoutingMode.ALL -> XrayAppRouting(
            excludedPackages = russianServices + vpnPackageName,
        )
        // Bypassed services and this app are removed from the include list, so ONLY mode keeps
        // them out of the tunnel; an empty selection yields an empty include set.
        AppRoutingMode.ONLY -> XrayAppRouting(
            includedPackages = (selectedPackages - russianServices) - vpnPackageName,
        )
        AppRoutingMode.BYPASS -> XrayAppRouting(
            excludedPackages = selectedPackages + russianServices + vpnPackageName,
        )
    }
}

fun endpointToJson(endpoint: XrayEndpoint): String = JSONObject()
    .put("address", endpoint.address)
    .put("port", endpoint.port)
    .put("clientId", endpoint.clientId)
    .put("publicKey", endpoint.publicKey)
    .put("shortId", endpoint.shortId)
    .put("path", endpoint.path)
    .put("serverName", endpoint.serverName)
    .toString()

/**
 * Unlike the preferences reader, every field is required; a missing key makes getString or getInt
 * throw JSONException.
 */
fun endpointFromJson(value: String): XrayEndpoint {
    val json = JSONObject(value)
    return XrayEndpoint(
        address = json.getString("address"),
        port = json.getInt("port"),
        clientId = json.getString("clientId"),
        publicKey = json.getString("publicKey"),
        shortId = json.getString("shortId"),
        path = json.getString("path"),
        serverName = json.getString("serverName"),
    )
}
