package com.teldarel.app.data

/**
 * The account a support conversation belongs to.
 */
data class SupportAccount(
    val id: String,
    val email: String,
)
