/*
 * Groups connect timeouts in milliseconds with a cap on endpoint candidates.
 */
package com.teldarel.app.data

data class WireGuardTransportPolicy(
    val totalConnectTimeoutMs: Long,
    val endpointConnectTimeoutMs: Long,
    val maximumEndpointCandidates: Int
)
