/*
 * Wraps a connection as a two-argument function that sets each given request header.
 */
package com.teldarel.app.data

import java.net.HttpURLConnection

private class RequestPropertySetter(
    private val receiver: HttpURLConnection,
) : (String, String) -> Unit {
    override fun invoke(first: String, second: String) {
        receiver.setRequestProperty(first, second)
    }
}
