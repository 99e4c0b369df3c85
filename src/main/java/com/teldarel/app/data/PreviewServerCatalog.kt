package com.teldarel.app.data

import com.teldarel.app.domain.VpnServer

/**
 * Fixed server list for preview with no network lookup.
 */
object PreviewServerCatalog {
    /**
     * Entries run by ascending latency, 42 to 118 ms; the first two are free and the last two
     * premium, and ids follow country, city and index.
     */
    val servers: List<VpnServer> = listOf(
        VpnServer(
            id = "de-fra-01",
            country = "Германия",
            city = "Франкфурт",
            flag = "🇩🇪",
            latencyMs = 42,
            loadPercent = 31,
            premiumOnly = false,
        ),
        VpnServer(
            id = "nl-ams-01",
            country = "Нидерланды",
            city = "Амстердам",
            flag = "🇳🇱",
            latencyMs = 51,
            loadPercent = 22,
            premiumOnly = false,
        ),
        VpnServer(
            id = "fi-hel-01",
            country = "Финляндия",
            city = "Хельсинки",
            flag = "🇫🇮",
            latencyMs = 64,
            loadPercent = 18,
            premiumOnly = true,
        ),
        VpnServer(
            id = "us-nyc-01",
            country = "США",
            city = "Нью-Йорк",
            flag = "🇺🇸",
            latencyMs = 118,
            loadPercent = 45,
            premiumOnly = true,
        ),
    )
}
