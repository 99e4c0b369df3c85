/*
 * Groups an account profile with the current session id and its entitlement.
 */
package com.teldarel.app.data

data class AccountSnapshot(
    val account: AccountProfile,
    val currentSessionId: String,
    val entitlement: Entitlement,
)
