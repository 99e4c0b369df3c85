/*
 * Defines a versioned, time-limited transport policy with WireGuard connection limits. It also
 * provides a fixed fallback policy and the version check that decides whether a candidate replaces
 * the policy already accepted.
 */
package com.teldarel.app.data

import java.time.Instant

data class TransportPolicy(
    val policyVersion: Long,
    val issuedAt: Instant,
    val expiresAt: Instant,
    val wireGuard: WireGuardTransportPolicy
) {
    companion object {
        /**
         * Version 0 never expires. Verified policies start at version 1, so any verified policy
         * counts as an upgrade over this one.
         */
        fun safeDefault(now: Instant = Instant.now()): TransportPolicy {
            return TransportPolicy(
                policyVersion = 0,
                issuedAt = now,
                expiresAt = Instant.MAX,
                wireGuard = WireGuardTransportPolicy(
                    totalConnectTimeoutMs = 24_000,
                    endpointConnectTimeoutMs = 8_000,
                    maximumEndpointCandidates = 8
                )
            )
        }
    }
}

/**
 * Equal versions also pass: with highest 3, a candidate at version 3 returns true.
 */
fun isTransportPolicyUpgrade(highestAcceptedVersion: Long, candidate: TransportPolicy): Boolean {
    return candidate.policyVersion >= highestAcceptedVersion
}
