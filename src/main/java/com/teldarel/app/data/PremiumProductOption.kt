/*
 * Describes one premium product with a USD price string, a whole-ruble price and a nullable
 * duration in days.
 */
package com.teldarel.app.data

data class PremiumProductOption(
    val id: String,
    val name: String,
    val priceUsd: String,
    val priceRub: Int,
    val durationDays: Int?,
    val lifetime: Boolean,
    val savingsPercent: Int,
)
