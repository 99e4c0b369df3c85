/*
 * Picks the lowest-latency server that is not premium-only and is available, with lower load
 * breaking ties, or null if none qualify.
 */
package com.teldarel.app.domain

fun selectRecommendedServer(servers: List<VpnServer>): VpnServer? {
    return servers
        .asSequence()
        .filter { !it.premiumOnly && it.available }
        .minWithOrNull(
            compareBy<VpnServer> { it.latencyMs }
                .thenBy { it.loadPercent }
        )
}
