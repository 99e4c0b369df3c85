/*
 * IllegalStateException subtype with a message and optional cause for Xray failures.
 */
package com.teldarel.app.vpn

class XrayConnectionException(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)
