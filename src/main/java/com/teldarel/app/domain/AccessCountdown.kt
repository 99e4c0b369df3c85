/*
 * Turns an ISO-8601 expiry instant into the milliseconds left, then formats that as an
 * hours:minutes:seconds countdown.
 */
package com.teldarel.app.domain

import java.time.Instant
import kotlin.math.max

fun remainingAccessMillis(expiresAt: String?, nowMillis: Long): Long? {
    if (expiresAt.isNullOrBlank()) return null
    // Text that will not parse gives null, as a missing expiry does, and a past expiry is clamped
    // to zero.
    val expiresAtMillis = runCatching { Instant.parse(expiresAt).toEpochMilli() }.getOrNull() ?: return null
    return max(0L, expiresAtMillis - nowMillis)
}

fun formatAccessCountdown(remainingMillis: Long): String {
    val totalSeconds = max(0L, remainingMillis) / 1000L
    // Hours do not wrap at 24, so 90061999 ms gives 25:01:01.
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return "%02d:%02d:%02d".format(hours, minutes, seconds)
}
