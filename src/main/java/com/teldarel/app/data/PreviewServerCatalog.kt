package com.teldarel.app.data

import com.teldarel.app.domain.VpnServer

/**
 * Fixed server list for preview with no network lookup.
 */
object PreviewServerCatalog {
    /**
     * Entries run by ascending ping, 42 to 118; the first two are free and the last two premium,
     * and keys follow country, city and index.
     */
    val servers: List<VpnServer> = listOf(
        VpnServer(
            key = "de-fra-01",
            country = "Германия",
            city = "Франкфурт",
            flag = "🇩🇪",
            ping = 42,
            load = 31,
            premium = false,
        ),
        VpnServer(
            key = "nl-ams-01",
            country = "Нидерланды",
            city = "Амстердам",
            flag = "🇳🇱",
            ping = 51,
            load = 22,
            premium = false,
        ),
        VpnServer(
            key = "fi-hel-01",
            country = "Финляндия",
            city = "Хельсинки",
            flag = "🇫🇮",
            ping = 64,
            load = 18,
            premium = true,
        ),
        VpnServer(
            key = "us-nyc-01",
            country = "США",
            city = "Нью-Йорк",
            flag = "🇺🇸",
            ping = 118,
            load = 45,
            premium = true,
        ),
    )
}
