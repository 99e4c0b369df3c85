/*
 * Data record for an account's email, device usage against its limit, its device list and a
 * support-admin flag.
 */
package com.teldarel.app.data

data class AccountProfile(
    val id: String,
    val email: String,
    val activeDevices: Int,
    val deviceLimit: Int,
    val devices: List<AccountDevice>,
    val isSupportAdmin: Boolean,
)
