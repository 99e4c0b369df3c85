/*
 * Groups a price kept as a string, a premium day count, and the product and network choices.
 */
package com.teldarel.app.data

data class CryptoPaymentOptions(
    val priceUsd: String,
    val premiumDays: Int,
    val products: List<PremiumProductOption>,
    val networks: List<CryptoNetworkOption>,
)
