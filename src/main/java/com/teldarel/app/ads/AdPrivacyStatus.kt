package com.teldarel.app.ads

/**
 * The consent state read from the consent SDK; refreshFailed marks a state that could not be
 * updated and is the cached one.
 */
data class AdPrivacyStatus(
    val canRequestAds: Boolean = false,
    val privacyOptionsRequired: Boolean = false,
    val refreshFailed: Boolean = false,
)
