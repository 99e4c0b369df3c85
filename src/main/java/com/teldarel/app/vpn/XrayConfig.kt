/*
 * Builds the JSON configuration text an Xray core is started with, and formats and parses the
 * small JSON envelopes exchanged with renreNo. buildXrayConfig validates an XrayEndpoint and a TUN
 * descriptor, then connects one tun inbound to a VLESS outbound over xhttp with reality, alongside
 * direct and blocked outbounds that routing rules pick by tag. The renreNo helpers wrap a method
 * and payload in an apiVersion 1 envelope and turn any response whose success flag is not true
 * into an IllegalStateException. xrayReconnectDelayMillis maps a retry count onto a capped backoff
 * table.
 */
package com.teldarel.app.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns compact JSON text or throws IllegalArgumentException, so callers never receive a partial
 * config; compatibleMode switches the xhttp mode from auto to packet-up, and russianServicesBypass
 * adds a direct rule for RUSSIAN_SERVICE_DOMAINS.
 */
fun buildXrayConfig(
    endpoint: XrayEndpoint,
    tunFd: Int,
    compatibleMode: Boolean = false,
    russianServicesBypass: Boolean = false,
): String {
    // All required fields are checked before any JSON is built, and the first failing check
    // decides which message the caller sees.
    require(endpoint.address.isNotBlank()) { "Xray address is missing" }
    require(endpoint.port in 1..65_535) { "Xray port is invalid" }
    require(endpoint.clientId.isNotBlank()) { "Xray client ID is missing" }
    require(endpoint.publicKey.isNotBlank()) { "Xray public key is missing" }
    require(endpoint.shortId.isNotBlank()) { "Xray short ID is missing" }
    require(endpoint.serverName.isNotBlank()) { "Xray server name is missing" }
    // Zero is accepted; the descriptor reaches Xray as a string under the env key xray.tun.fd.
    require(tunFd >= 0) { "TUN file descriptor is invalid" }
    // The path is trimmed and given a leading slash, so "api" and " /api " both become "/api"; a
    // blank path throws like the checks above.
    val path = endpoint.path.trim().ifBlank {
        throw IllegalArgumentException("Xray path is missing")
    }.let { if (it.startsWith('/')) it else "/$it" }

    // The routing rules refer to the tags tun-in, direct and blocked by name, so renaming a tag on
    // one side means renaming it on the other. The proxy outbound is listed first because Xray
    // sends traffic that matches no rule to the first outbound. The last rule drops UDP to port
    // 443 from tun-in, and mux rejects UDP 443 as well.
    return JSONObject()
        .put("log", JSONObject().put("loglevel", "warning"))
        .put("env", JSONObject().put("xray.tun.fd", tunFd.toString()))
        .put(
            "inbounds",
            JSONArray().put(
                JSONObject()
                    .put("tag", "tun-in")
                    .put("protocol", "tun")
                    .put("settings", JSONObject().put("name", "teldarel0").put("mtu", 1_280))
                    .put(
                        "sniffing",
                        JSONObject()
                            .put("enabled", true)
                            .put("destOverride", JSONArray(listOf("http", "tls", "quic"))),
                    ),
            ),
        )
        .put(
            "outbounds",
            JSONArray()
                .put(
                    JSONObject()
                        .put("tag", "proxy")
                        .put("protocol", "vless")
                        .put(
                            "settings",
                            JSONObject()
                                .put("address", endpoint.address)
                                .put("port", endpoint.port)
                                .put("id", endpoint.clientId)
                                .put("encryption", "none")
                                .put("flow", ""),
                        )
                        .put(
                            "streamSettings",
                            JSONObject()
                                .put("method", "xhttp")
                                .put(
                                    "xhttpSettings",
                                    JSONObject()
                                        .put("path", path)
                                        .put("mode", if (compatibleMode) "packet-up" else "auto"),
                                )
                                .put("security", "reality")
                                .put(
                                    "realitySettings",
                                    JSONObject()
                                        .put("serverName", endpoint.serverName)
                                        .put("fingerprint", "chrome")
                                        .put("password", endpoint.publicKey)
                                        .put("shortId", endpoint.shortId)
                                        .put("spiderX", "/"),
                                ),
                        )
                        .put(
                            "mux",
                            JSONObject()
                                .put("enabled", false)
                                .put("concurrency", 8)
                                .put("xudpConcurrency", 16)
                                .put("xudpProxyUDP443", "reject"),
                        ),
                )
                .put(
                    JSONObject()
                        .put("tag", "direct")
                        .put("protocol", "freedom"),
                )
                .put(
                    JSONObject()
                        .put("tag", "blocked")
                        .put("protocol", "blackhole"),
                ),
        )
        .put(
            "routing",
            JSONObject()
                .put("domainStrategy", "IPIfNonMatch")
                .put(
                    "rules",
                    JSONArray()
                        .apply {
                            // This rule goes ahead of the UDP 443 block, and Xray uses the first
                            // rule that matches, so the listed domains go direct even over UDP
                            // 443. Sorting keeps the output stable for the same set, and the
                            // domain: prefix uses Xray's domain-and-subdomain matching.
                            if (russianServicesBypass) {
                                put(
                                    JSONObject()
                                        .put("type", "field")
                                        .put("inboundTag", JSONArray().put("tun-in"))
                                        .put("network", "tcp,udp")
                                        .put(
                                            "domain",
                                            JSONArray(
                                                RUSSIAN_SERVICE_DOMAINS
                                                    .sorted()
                                                    .map { domain -> "domain:$domain" },
                                            ),
                                        )
                                        .put("outboundTag", "direct"),
                                )
                            }
                        }
                        .put(
                            JSONObject()
                                .put("type", "field")
                                .put(
                                    "inboundTag",
                                    JSONArray().put("tun-in"),
                                )
                                .put("network", "udp")
                                .put("port", "443")
                                .put("outboundTag", "blocked"),
                        ),
                ),
        )
        .toString()
}

/**
 * payload defaults to an empty object, so renreNo("start") serializes as
 * {"apiVersion":1,"method":"start","payload":{}}, though the key order may differ.
 */
internal fun renreNoRequest(method: String, payload: JSONObject = JSONObject()): String =
    JSONObject()
        .put("apiVersion", 1)
        .put("method", method)
        .put("payload", payload)
        .toString()

/**
 * A missing or non-boolean success counts as failure, and the server's error string becomes the
 * message when present; malformed JSON throws JSONException from the constructor instead.
 */
internal fun requireSuccessfulRenreNoResponse(rawResponse: String) {
    val response = JSONObject(rawResponse)
    check(response.optBoolean("success")) {
        response.optString("error", "renreNo request failed")
    }
}

/**
 * Besides success, the response needs a data object containing running, and each missing piece
 * raises IllegalStateException with its own message; a running value that getBoolean cannot read
 * throws JSONException.
 */
internal fun xrayRunningFromResponse(rawResponse: String): Boolean {
    val response = JSONObject(rawResponse)
    check(response.optBoolean("success")) { response.optString("error", "renreNo request failed") }
    val data = checkNotNull(response.optJSONObject("data")) { "renreNo state response does not contain data" }
    check(data.has("running")) { "renreNo state response does not contain running" }
    return data.getBoolean("running")
}

/**
 * The attempt is clamped into the table, so a negative attempt waits 1200 ms, attempt 2 waits 5000
 * ms, and attempt 5 or later waits 30000 ms.
 */
internal fun xrayReconnectDelayMillis(attempt: Int): Long =
    XRAY_RECONNECT_DELAYS_MS[attempt.coerceIn(0, XRAY_RECONNECT_DELAYS_MS.lastIndex)]

private val XRAY_RECONNECT_DELAYS_MS = longArrayOf(1_200L, 2_500L, 5_000L, 10_000L, 20_000L, 30_000L)
