/*
 * Bundles an environment name with its list of VPN servers.
 */
package com.teldarel.app.data

import com.teldarel.app.domain.VpnServer

data class ServerCatalog(
    val environment: String,
    val servers: List<VpnServer>,
)
