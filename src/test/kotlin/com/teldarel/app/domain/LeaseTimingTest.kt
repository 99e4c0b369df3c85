/*
 * Pins the edge cases of the lease-timing helpers against one fixed instant: ISO expiry parsing,
 * the renewal, expiry and retry delays, the remaining access time and the countdown text.
 */
package com.teldarel.app.domain

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LeaseTimingTest {
    private val now = Instant.parse("2026-05-01T12:00:00Z").toEpochMilli()
    private val minute = 60_000L

    @Test
    fun leaseTimersAndAccessCountdownRespectTheirBoundaries() {
        assertEquals(now, parseLeaseExpiryMillis("2026-05-01T12:00:00Z"))
        assertNull(parseLeaseExpiryMillis("tomorrow"))

        // Renewal lands 10 minutes before expiry (30 minutes out gives 20) and has a 1-second
        // floor; an expiry at now gives null.
        assertEquals(20 * minute, renewalDelayMillis(now + 30 * minute, now))
        assertEquals(1_000L, renewalDelayMillis(now + 10 * minute, now))
        assertNull(renewalDelayMillis(now, now))

        assertEquals(90_000L, expiryDelayMillis(now + 90_000, now))
        assertEquals(1_000L, expiryDelayMillis(now + 1, now))
        assertNull(expiryDelayMillis(now - 1, now))

        // Retries keep a 5-second margin: 5,001 ms left gives 1 ms, exactly 5,000 gives null, and
        // ten minutes out is capped at one minute.
        assertEquals(60_000L, renewalRetryDelayMillis(now + 10 * minute, now))
        assertEquals(1L, renewalRetryDelayMillis(now + 5_001, now))
        assertNull(renewalRetryDelayMillis(now + 5_000, now))

        assertEquals(90_061_000L, remainingAccessMillis("2026-05-02T13:01:01Z", now))
        assertEquals(0L, remainingAccessMillis("2026-05-01T11:59:59Z", now))
        for (blank in listOf(null, "", "  ", "soon")) assertNull(remainingAccessMillis(blank, now))

        // Hours run past 24, and leftover milliseconds are dropped.
        assertEquals("25:01:01", formatAccessCountdown(90_061_999))
        assertEquals("00:00:00", formatAccessCountdown(-5_000))
    }
}
