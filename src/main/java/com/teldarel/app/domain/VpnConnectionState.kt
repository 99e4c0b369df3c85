/*
 * Lists the four states a VPN connection can be reported in.
 */
package com.teldarel.app.domain

enum class VpnConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
