package com.teldarel.app.data

/**
 * Timestamps are kept as unparsed strings; null means not yet read.
 */
data class SupportMessage(
    val id: String,
    val accountId: String,
    val sender: String,
    val body: String,
    val createdAt: String,
    val readByUserAt: String?,
    val readByAdminAt: String?,
)
