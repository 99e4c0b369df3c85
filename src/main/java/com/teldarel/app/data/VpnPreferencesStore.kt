/*
 * Persists VpnPreferences as a single JSON string in private SharedPreferences under one key. load
 * parses it field by field and replaces missing or invalid values with defaults. If parsing
 * throws, load falls back to the whole default object. save validates its input first, then writes
 * asynchronously.
 */
package com.teldarel.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class VpnPreferencesStore(context: Context) {
    /**
     * True when the first configured locale's country is RU, ignoring case; a null country gives
     * false.
     */
    private val defaultRussianServicesBypass = context.resources.configuration.locales[0]?.country.equals("RU", true)
    private val defaultValue = VpnPreferences(
        russianServicesBypass = defaultRussianServicesBypass
    )
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("lmao_vpn_preferences", Context.MODE_PRIVATE)

    /**
     * Any exception, such as malformed stored JSON, returns defaultValue. An absent key parses as
     * an empty object, so every field takes its default.
     */
    fun load(): VpnPreferences = runCatching {
        val root = JSONObject(preferences.getString(KEY, "{}") ?: "{}")
        val packages = root.optJSONArray("appPackages") ?: JSONArray()
        VpnPreferences(
            killSwitch = root.optBoolean("killSwitch", true),
            autoReconnect = root.optBoolean("autoReconnect", true),
            connectOnLaunch = root.optBoolean("connectOnLaunch", false),
            transportMode = root.optString("transportMode", "auto").takeIf { it in setOf("auto", "main", "backup") } ?: "auto",
            appRoutingMode = runCatching { AppRoutingMode.valueOf(root.optString("appRoutingMode", AppRoutingMode.ALL.name)) }
                .getOrDefault(AppRoutingMode.ALL),
            appPackages = buildSet {
                for (i in 0 until packages.length()) {
                    // Blank entries are dropped, and duplicates collapse in the set.
                    packages.optString(i).takeIf { it.isNotBlank() }?.let(::add)
                }
            },
            russianServicesBypass = root.optBoolean("russianServicesBypass", defaultRussianServicesBypass)
        )
    }.getOrDefault(defaultValue)

    fun save(value: VpnPreferences) {
        require(value.transportMode in setOf("auto", "main", "backup"))
        // A routing mode other than ALL with an empty app list throws IllegalArgumentException
        // carrying this user-facing message.
        require(value.appRoutingMode == AppRoutingMode.ALL || value.appPackages.isNotEmpty()) {
            "Выберите хотя бы одно приложение"
        }
        val root = JSONObject().apply {
            put("killSwitch", value.killSwitch)
            put("autoReconnect", value.autoReconnect)
            put("connectOnLaunch", value.connectOnLaunch)
            put("transportMode", value.transportMode)
            put("appRoutingMode", value.appRoutingMode.name)
            // Sorting gives the same set the same stored array order.
            put("appPackages", JSONArray(value.appPackages.sorted()))
            put("russianServicesBypass", value.russianServicesBypass)
        }
        preferences.edit().putString(KEY, root.toString()).apply()
    }

    private companion object {
        const val KEY = "vpn_preferences"
    }
}
