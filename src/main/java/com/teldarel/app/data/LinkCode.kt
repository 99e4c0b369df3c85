/*
 * Pairs a link code with its expiry time, both kept as strings.
 */
package com.teldarel.app.data

data class LinkCode(
    val code: String,
    val expiresAt: String,
)
