/*
 * Data record for one device registered to an account.
 */
package com.teldarel.app.data

data class AccountDevice(
    val id: String,
    val name: String,
    val platform: String,
    val createdAt: String,
)
