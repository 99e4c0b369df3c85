/*
 * Holds a device login code with its expiry, which is kept as an unparsed string.
 */
package com.teldarel.app.data

data class DeviceLoginCode(
    val code: String,
    val expiresAt: String,
)
