package com.teldarel.app.domain

import java.time.Instant
import kotlin.math.max

/**
 * Keeps scheduled timers from getting a zero or near-zero delay.
 */
private const val MINIMUM_SCHEDULE_DELAY_MS = 1_000L

/** Renewal is scheduled this long before the lease expires. */
const val TUNNEL_RENEWAL_MARGIN_MS = 10 * 60 * 1_000L

/** Upper bound on the delay between failed renewal attempts. */
const val TUNNEL_RETRY_INTERVAL_MS = 60_000L

/** Renewal retries stop this long before the lease expires. */
const val TUNNEL_EXPIRY_BUFFER_MS = 5_000L

fun parseLeaseExpiryMillis(expiresAt: String): Long? {
    return runCatching { Instant.parse(expiresAt).toEpochMilli() }.getOrNull()
}

fun renewalDelayMillis(expiresAtMs: Long, nowMs: Long): Long? {
    if (expiresAtMs <= nowMs) return null
    // With 30 minutes left this gives 20 minutes; under 10 minutes left it floors to 1 second.
    return max(MINIMUM_SCHEDULE_DELAY_MS, expiresAtMs - nowMs - TUNNEL_RENEWAL_MARGIN_MS)
}

fun expiryDelayMillis(expiresAtMs: Long, nowMs: Long): Long? {
    if (expiresAtMs <= nowMs) return null
    return max(MINIMUM_SCHEDULE_DELAY_MS, expiresAtMs - nowMs)
}

/**
 * Null means no attempt fits before expiry minus the buffer; otherwise wait at most 60 seconds.
 */
fun renewalRetryDelayMillis(expiresAtMs: Long, nowMs: Long): Long? {
    val lastSafeAttemptAt = expiresAtMs - TUNNEL_EXPIRY_BUFFER_MS
    if (lastSafeAttemptAt <= nowMs) return null
    return minOf(TUNNEL_RETRY_INTERVAL_MS, lastSafeAttemptAt - nowMs)
}
