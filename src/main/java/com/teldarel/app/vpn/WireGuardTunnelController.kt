/*
 * Brings up a WireGuard tunnel through GoBackend by trying endpoint addresses one at a time, each
 * with its own handshake deadline, and tears it down again. connect builds a WireGuard-format text
 * config for each endpoint, parses it, asks the backend for UP, then polls peer statistics until a
 * handshake time appears. One Mutex serialises connect, disconnect and isHandshakeActive, and
 * every backend call runs on Dispatchers.IO. The state field mirrors the last state the backend
 * reported or that a failure forced.
 */
package com.teldarel.app.vpn

import android.content.Context
import com.teldarel.app.data.WireGuardTransportPolicy
import com.teldarel.app.data.WireGuardTunnelConfig
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

private const val MIN_WIREGUARD_ENDPOINT_TIMEOUT_MS = 2_000L

/**
 * Splits the total budget evenly across endpoints and clamps the share into [2000,
 * endpointConnectTimeoutMs]. With the default policy and 8 endpoints, 24000 / 8 = 3000 ms. With 1
 * endpoint, 24000 is capped to 8000. A count of 0 is treated as 1. coerceIn throws if
 * endpointConnectTimeoutMs is below 2000.
 */
internal fun endpointTimeoutMs(
    endpointCount: Int,
    policy: WireGuardTransportPolicy,
): Long = (policy.totalConnectTimeoutMs / endpointCount.coerceAtLeast(1)).coerceIn(
    MIN_WIREGUARD_ENDPOINT_TIMEOUT_MS,
    policy.endpointConnectTimeoutMs,
)

/**
 * Produces the text that Config.parse reads, with list fields comma-joined. The endpoint defaults
 * to the config's primary one, but connect passes each candidate in turn.
 */
internal fun buildWireGuardConfig(
    privateKey: String,
    config: WireGuardTunnelConfig,
    endpoint: String = config.endpoint,
): String = buildString {
    appendLine("[Interface]")
    appendLine("PrivateKey = $privateKey")
    appendLine("Address = ${config.assignedAddresses.joinToString(", ")}")
    appendLine("DNS = ${config.dnsServers.joinToString(", ")}")
    appendLine("MTU = ${config.mtu}")
    appendLine()
    appendLine("[Peer]")
    appendLine("PublicKey = ${config.serverPublicKey}")
    appendLine("Endpoint = $endpoint")
    appendLine("AllowedIPs = ${config.allowedIps.joinToString(", ")}")
    appendLine("PersistentKeepalive = ${config.persistentKeepaliveSeconds}")
}

class WireGuardTunnelController(context: Context) {
    /**
     * Uses the application context so the backend does not keep a shorter-lived context alive.
     */
    private val backend = GoBackend(context.applicationContext)
    private val mutex = Mutex()

    /**
     * Volatile so writes from onStateChange and from the IO coroutines are visible across threads.
     */
    @Volatile
    private var state: Tunnel.State = Tunnel.State.DOWN

    /**
     * This single Tunnel identifies the tunnel to the backend by name in every setState, getState
     * and getStatistics call.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = TUNNEL_NAME

        override fun onStateChange(newState: Tunnel.State) {
            state = newState
        }
    }

    fun createKeyMaterial(): WireGuardKeyMaterial {
        val keyPair = KeyPair()
        return WireGuardKeyMaterial(
            privateKey = keyPair.privateKey.toBase64(),
            publicKey = keyPair.publicKey.toBase64(),
        )
    }

    suspend fun connect(
        keyMaterial: WireGuardKeyMaterial,
        config: WireGuardTunnelConfig,
        policy: WireGuardTransportPolicy = DEFAULT_WIREGUARD_POLICY,
    ) {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // Candidates come first and the primary endpoint last. distinct keeps the first
                // occurrence, so a primary also listed as a candidate is tried at that earlier
                // position. Because take runs afterwards, the primary is dropped once there are at
                // least maximumEndpointCandidates other candidates.
                val endpoints = (config.endpointCandidates + config.endpoint)
                    .distinct()
                    .take(policy.maximumEndpointCandidates)
                val handshakeTimeoutMs = endpointTimeoutMs(endpoints.size, policy)
                var lastError: Exception? = null

                // Try each endpoint in turn until one completes a handshake in time.
                for (endpoint in endpoints) {
                    val clientConfig = buildWireGuardConfig(
                        privateKey = keyMaterial.privateKey,
                        config = config,
                        endpoint = endpoint,
                    )
                    // Parsing sits outside the try, so a parse error propagates out of connect
                    // instead of moving on to the next endpoint.
                    val parsedConfig = Config.parse(
                        clientConfig.toByteArray(Charsets.UTF_8).inputStream(),
                    )
                    try {
                        // setState returns the state the backend actually reached, and that is
                        // stored before the handshake wait.
                        state = backend.setState(tunnel, Tunnel.State.UP, parsedConfig)
                        // If no handshake appears within the per-endpoint budget, polled every 500
                        // ms, withTimeout throws TimeoutCancellationException, which the catch
                        // below handles like any other failure.
                        withTimeout(handshakeTimeoutMs) {
                            while (!hasHandshake()) {
                                delay(HANDSHAKE_POLL_MS)
                            }
                        }
                        // Leaves withContext with the tunnel still UP; the mutex is released as
                        // withLock returns.
                        return@withContext
                    } catch (error: Exception) {
                        // Teardown errors are swallowed so the next endpoint can still be tried;
                        // state is forced to DOWN either way.
                        runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
                        state = Tunnel.State.DOWN
                        lastError = error
                    }
                }

                // A timeout on the last endpoint is reported as a handshake failure.
                throw if (lastError is TimeoutCancellationException) {
                    WireGuardHandshakeException()
                } else {
                    // Only the last endpoint's error is reported. If maximumEndpointCandidates is
                    // 0, no endpoint runs, lastError stays null, and a WireGuardHandshakeException
                    // is thrown.
                    lastError ?: WireGuardHandshakeException()
                }
            }
        }
    }

    suspend fun disconnect() {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                state = backend.setState(tunnel, Tunnel.State.DOWN, null)
            }
        }
    }

    suspend fun isHandshakeActive(): Boolean {
        return mutex.withLock {
            withContext(Dispatchers.IO) {
                // True only when the backend reports UP and at least one peer has a nonzero latest
                // handshake time.
                backend.getState(tunnel) == Tunnel.State.UP && hasHandshake()
            }
        }
    }

    private fun hasHandshake(): Boolean {
        // Takes no lock of its own, since both callers already hold the mutex. A peer with no
        // statistics entry, or with a handshake time of 0, counts as not handshaked.
        val statistics = backend.getStatistics(tunnel)
        return statistics.peers().any { key ->
            (statistics.peer(key)?.latestHandshakeEpochMillis ?: 0L) > 0L
        }
    }

    private companion object {
        const val TUNNEL_NAME = "teldarel"
        const val HANDSHAKE_POLL_MS = 500L
        /**
         * Default budget: 24 s in total, at most 8 s per endpoint, and at most 8 endpoints tried.
         */
        val DEFAULT_WIREGUARD_POLICY = WireGuardTransportPolicy(
            totalConnectTimeoutMs = 24_000L,
            endpointConnectTimeoutMs = 8_000L,
            maximumEndpointCandidates = 8,
        )
    }
}
