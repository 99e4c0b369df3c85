/*
 * Error thrown when a WireGuard connect attempt ends without a completed handshake.
 */
package com.teldarel.app.vpn

internal class WireGuardHandshakeException : IllegalStateException("WireGuard handshake timed out")
