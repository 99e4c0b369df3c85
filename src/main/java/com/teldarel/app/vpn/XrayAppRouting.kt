/*
 * Holds two sets of application identifiers, both empty by default.
 */
package com.teldarel.app.vpn

data class XrayAppRouting(
    val allowedApplications: Set<String> = emptySet(),
    val disallowedApplications: Set<String> = emptySet(),
)
