package com.teldarel.app.data

/**
 * sha256 and size are held as given; nothing here checks them against a download.
 */
data class AppUpdate(
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val sha256: String,
    val size: Long,
    val notes: String,
)
