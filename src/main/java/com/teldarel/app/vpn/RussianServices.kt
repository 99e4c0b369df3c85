/*
 * Declares two fixed, read-only sets, one of domain names and one of Android application package
 * names. setOf keeps the written iteration order and drops duplicates.
 */
package com.teldarel.app.vpn

val RUSSIAN_SERVICE_DOMAINS = setOf(
    "ozon.ru",
    "wildberries.ru",
    "wb.ru",
    "gosuslugi.ru",
    "mos.ru",
    "emias.info",
    "mosgorzdrav.ru",
    "nalog.gov.ru",
    "npd.nalog.ru",
    "mosreg.ru",
)

val RUSSIAN_SERVICE_PACKAGES = setOf(
    "ru.ozon.app.android",
    "com.wildberries.ru",
    "ru.rostel",
    "com.programmisty.emiasapp",
    "ru.emias.telemed",
    "com.gnivts.selfemployed",
    "ru.fns.lkfl",
)
