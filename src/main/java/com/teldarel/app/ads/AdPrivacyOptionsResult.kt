package com.teldarel.app.ads

/**
 * The consent state after the privacy options form; errorMessage is set when the form failed.
 */
data class AdPrivacyOptionsResult(
    val status: AdPrivacyStatus,
    val errorMessage: String? = null,
)
