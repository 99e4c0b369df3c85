/*
 * Carries an HTTP status and error code; the message combines both.
 */
package com.teldarel.app.data

class ControlApiException(
    val statusCode: Int,
    val errorCode: String,
) : IllegalStateException("Control API $errorCode ($statusCode)")
