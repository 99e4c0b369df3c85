/*
 * Lifecycle states the Xray service moves through, including a separate error state.
 */
package com.teldarel.app.vpn

internal enum class XrayServiceState { STOPPED, STARTING, CONNECTED, ERROR }
