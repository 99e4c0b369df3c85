/*
 * Holds the session id, access token and entitlement for an anonymous session.
 */
package com.teldarel.app.data

data class AnonymousSession(
    val sessionId: String,
    val accessToken: String,
    val entitlement: Entitlement,
)
