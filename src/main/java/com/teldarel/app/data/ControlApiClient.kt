/*
 * Wraps a JSON-over-HTTPS control API. Each public suspend method builds a path, an HTTP method
 * and an optional JSON body, then passes them to the private request helper. Where a result is
 * returned, it maps the response object into data classes with org.json getters. request runs the
 * blocking HttpURLConnection work on Dispatchers.IO, adds a bearer token when one is given, and
 * turns any non-2xx status into ControlApiException. Required fields are read with get* calls, so
 * a missing one throws JSONException out of the calling method, while optional fields use opt*
 * calls with fixed defaults. The class keeps no mutable state: tokens and ids arrive with each
 * call, and only the premium test key is fixed at construction.
 */
package com.teldarel.app.data

import com.teldarel.app.domain.VpnServer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ControlApiClient(
    baseUrl: String,
    private val premiumTestAccessToken: String = "",
) {
    private val baseUrl = baseUrl.trimEnd('/')

    init {
        require(this.baseUrl.startsWith("https://")) { "Control API URL must use HTTPS" }
    }

    /**
     * A plain GET with no Authorization header.
     */
    suspend fun fetchServerCatalog(): ServerCatalog {
        val payload = request("/v1/servers")
        val servers = payload
            .getJSONArray("servers")
            .let { array ->
                (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    // Every field except status is required, so one malformed entry throws and
                    // fails the whole catalog, not just that server.
                    VpnServer(
                        id = item.getString("id"),
                        country = item.getString("country"),
                        city = item.getString("city"),
                        flag = item.getString("flag"),
                        latencyMs = item.getInt("latencyMs"),
                        loadPercent = item.getInt("loadPercent"),
                        premiumOnly = item.getBoolean("premiumOnly"),
                        available = item.optString("status") == "active",
                    )
                }
            }
        // environment falls back to "preview" when the key is absent.
        return ServerCatalog(
            environment = payload.optString("environment", "preview"),
            servers = servers,
        )
    }

    /**
     * Returns the four envelope strings exactly as received; nothing in this class checks the
     * signature against keyId or algorithm.
     */
    suspend fun fetchTransportPolicy(): SignedTransportPolicyEnvelope {
        val payload = request("/v1/transport-policy")
        return SignedTransportPolicyEnvelope(
            keyId = payload.getString("keyId"),
            algorithm = payload.getString("algorithm"),
            payload = payload.getString("payload"),
            signature = payload.getString("signature"),
        )
    }

    suspend fun createAnonymousSession(
        installationId: String,
        appVersionCode: Int,
    ): AnonymousSession {
        // The extra header is added only when the key given at construction is not blank;
        // otherwise the request carries no custom header.
        val headers = if (premiumTestAccessToken.isBlank()) {
            emptyMap()
        } else {
            mapOf("X-LMAO-Premium-Test-Key" to premiumTestAccessToken)
        }
        // No Authorization header is sent here, unlike the account, billing, support and transport
        // calls.
        val payload = request(
            path = "/v1/sessions/anonymous",
            method = "POST",
            body = JSONObject()
                .put("installationId", installationId)
                .put("platform", "android")
                .put("appVersionCode", appVersionCode),
            requestHeaders = headers,
        )
        // The session id is nested under "session", while accessToken and entitlement sit at the
        // top level of the response.
        return AnonymousSession(
            sessionId = payload.getJSONObject("session").getString("id"),
            accessToken = payload.getString("accessToken"),
            entitlement = parseEntitlement(payload.getJSONObject("entitlement")),
        )
    }

    /**
     * Sends the token as a bearer header and parses only the nested entitlement object.
     */
    suspend fun fetchEntitlement(accessToken: String): Entitlement {
        val payload = request(
            path = "/v1/entitlements/me",
            accessToken = accessToken,
        )
        return parseEntitlement(payload.getJSONObject("entitlement"))
    }

    suspend fun activateTestAccess(
        accessToken: String,
        code: String,
    ): Entitlement {
        // The code is trimmed and upper-cased before sending, so " ab12-x " goes out as "AB12-X".
        // Kotlin's uppercase() does not depend on the device locale.
        val payload = request(
            path = "/v1/test-access/activate",
            method = "POST",
            accessToken = accessToken,
            body = JSONObject().put("code", code.trim().uppercase()),
        )
        return parseEntitlement(payload.getJSONObject("entitlement"))
    }

    /**
     * Asks for a transport lease on one server; the full response, including its config block,
     * goes through parseXrayLease.
     */
    suspend fun createXrayLease(
        accessToken: String,
        serverId: String,
    ): XrayTransportLease {
        val payload = request(
            path = "/v1/transports/xray/leases",
            method = "POST",
            accessToken = accessToken,
            body = JSONObject().put("serverId", serverId),
        )
        // Create and renew share this parser, so a renew response must carry the same complete
        // config as a create response.
        return parseXrayLease(payload)
    }

    suspend fun renewXrayLease(
        accessToken: String,
        leaseId: String,
    ): XrayTransportLease {
        // An empty JSON object is still sent so that request writes a body: "{}" is 2 bytes, sent
        // as application/json with a fixed length of 2.
        val payload = request(
            path = "/v1/transports/xray/leases/$leaseId/renew",
            method = "POST",
            accessToken = accessToken,
            body = JSONObject(),
        )
        return parseXrayLease(payload)
    }

    suspend fun revokeXrayLease(
        accessToken: String,
        leaseId: String,
    ) {
        // The response body is discarded; a non-2xx status still surfaces as ControlApiException.
        request(
            path = "/v1/transports/xray/leases/$leaseId",
            method = "DELETE",
            accessToken = accessToken,
        )
    }

    /**
     * Every top-level field and all eight config values are required; expiresAt stays a raw string
     * and is not parsed as a date.
     */
    private fun parseXrayLease(payload: JSONObject): XrayTransportLease {
        val config = payload.getJSONObject("config")
        return XrayTransportLease(
            leaseId = payload.getString("leaseId"),
            serverId = payload.getString("serverId"),
            expiresAt = payload.getString("expiresAt"),
            config = XrayClientConfig(
                address = config.getString("address"),
                port = config.getInt("port"),
                clientId = config.getString("clientId"),
                publicKey = config.getString("publicKey"),
                shortId = config.getString("shortId"),
                path = config.getString("path"),
                serverName = config.getString("serverName"),
                expectedExitIp = config.getString("expectedExitIp"),
            ),
        )
    }

    /**
     * Posts an empty body and returns the code with its expiry string unchanged.
     */
    suspend fun createLinkCode(accessToken: String): LinkCode {
        val payload = request(
            path = "/v1/account/link-codes",
            method = "POST",
            accessToken = accessToken,
            body = JSONObject(),
        )
        return LinkCode(
            code = payload.getString("code"),
            expiresAt = payload.getString("expiresAt"),
        )
    }

    /**
     * GET of the current account, parsed by the same snapshot parser as register, login and
     * device-code redemption.
     */
    suspend fun fetchAccount(accessToken: String): AccountSnapshot {
        return parseAccountSnapshot(
            request(
                path = "/v1/accounts/me",
                accessToken = accessToken,
            ),
        )
    }

    /**
     * Register and login send the same three fields with the caller's bearer token and parse the
     * same snapshot; only the path differs.
     */
    suspend fun registerAccount(
        accessToken: String,
        email: String,
        password: String,
        deviceName: String,
    ): AccountSnapshot {
        return parseAccountSnapshot(
            request(
                path = "/v1/accounts/register",
                method = "POST",
                accessToken = accessToken,
                body = JSONObject()
                    .put("email", email)
                    .put("password", password)
                    .put("deviceName", deviceName),
            ),
        )
    }

    suspend fun loginAccount(
        accessToken: String,
        email: String,
        password: String,
        deviceName: String,
    ): AccountSnapshot {
        return parseAccountSnapshot(
            request(
                path = "/v1/accounts/login",
                method = "POST",
                accessToken = accessToken,
                body = JSONObject()
                    .put("email", email)
                    .put("password", password)
                    .put("deviceName", deviceName),
            ),
        )
    }

    /**
     * Mirrors createLinkCode but on the device-codes path; both return a code plus a raw expiry
     * string.
     */
    suspend fun createDeviceLoginCode(accessToken: String): DeviceLoginCode {
        val payload = request(
            path = "/v1/accounts/device-codes",
            method = "POST",
            accessToken = accessToken,
            body = JSONObject(),
        )
        return DeviceLoginCode(
            code = payload.getString("code"),
            expiresAt = payload.getString("expiresAt"),
        )
    }

    /**
     * The code is sent as given, unlike activateTestAccess, which trims and upper-cases its code.
     */
    suspend fun redeemDeviceLoginCode(
        accessToken: String,
        code: String,
        deviceName: String,
    ): AccountSnapshot {
        return parseAccountSnapshot(
            request(
                path = "/v1/accounts/device-codes/redeem",
                method = "POST",
                accessToken = accessToken,
                body = JSONObject()
                    .put("code", code)
                    .put("deviceName", deviceName),
            ),
        )
    }

    /**
     * Uses DELETE with no body; nothing is returned, and a failure status throws.
     */
    suspend fun removeAccountDevice(
        accessToken: String,
        sessionId: String,
    ) {
        request(
            path = "/v1/accounts/devices/$sessionId",
            method = "DELETE",
            accessToken = accessToken,
        )
    }

    suspend fun logoutAccount(
        accessToken: String,
        allDevices: Boolean,
    ) {
        // allDevices only picks the endpoint: true posts to logout-all, false to logout, both with
        // an empty JSON body.
        request(
            path = if (allDevices) "/v1/accounts/logout-all" else "/v1/accounts/logout",
            method = "POST",
            accessToken = accessToken,
            body = JSONObject(),
        )
    }

    suspend fun fetchSupportConversation(
        accessToken: String,
        accountId: String? = null,
    ): SupportConversation {
        // With no accountId, the caller's own conversation path is used; with one, that account's
        // conversation path is used. sendSupportMessage picks paths by the same rule.
        val path = if (accountId == null) {
            "/v1/support/messages"
        } else {
            "/v1/support/conversations/$accountId/messages"
        }
        val payload = request(
            path = path,
            accessToken = accessToken,
        )
        // The conversation is nested under "conversation" and needs both an account and a messages
        // array.
        return parseSupportConversation(payload.getJSONObject("conversation"))
    }

    suspend fun fetchSupportInbox(accessToken: String): List<SupportConversationSummary> {
        val conversations = request(
            path = "/v1/support/conversations",
            accessToken = accessToken,
        ).getJSONArray("conversations")
        // Each summary needs an account, a lastMessage and an unreadCount, so a conversation
        // without a last message makes the whole inbox call throw.
        return (0 until conversations.length()).map { index ->
            val item = conversations.getJSONObject(index)
            SupportConversationSummary(
                account = parseSupportAccount(item.getJSONObject("account")),
                lastMessage = parseSupportMessage(item.getJSONObject("lastMessage")),
                unreadCount = item.getInt("unreadCount"),
            )
        }
    }

    suspend fun sendSupportMessage(
        accessToken: String,
        message: String,
        accountId: String? = null,
    ): SupportMessage {
        // Same path choice as fetchSupportConversation, here used with POST.
        val path = if (accountId == null) {
            "/v1/support/messages"
        } else {
            "/v1/support/conversations/$accountId/messages"
        }
        val payload = request(
            path = path,
            method = "POST",
            accessToken = accessToken,
            body = JSONObject().put("message", message),
        )
        // Returns the stored message as the server echoes it back, with its id and createdAt, not
        // the text that was sent.
        return parseSupportMessage(payload.getJSONObject("message"))
    }

    suspend fun createTunnel(
        accessToken: String,
        serverId: String,
        clientPublicKey: String,
    ): TunnelLease {
        // Sends the client's public key together with the chosen server and receives a WireGuard
        // config in return.
        val payload = request(
            path = "/v1/tunnels",
            method = "POST",
            accessToken = accessToken,
            body = JSONObject()
                .put("serverId", serverId)
                .put("clientPublicKey", clientPublicKey),
        )
        val config = payload.getJSONObject("config")
        // endpoint is read once because it serves both as the main endpoint and as the only
        // candidate when none are usable.
        val endpoint = config.getString("endpoint")
        // distinct keeps the first occurrence of each candidate in its order, so ["a:1", "b:2",
        // "a:1"] becomes ["a:1", "b:2"]. The address, DNS and allowed-IP arrays, mtu and keepalive
        // are all required.
        return TunnelLease(
            tunnelId = payload.getString("tunnelId"),
            serverId = payload.getString("serverId"),
            expiresAt = payload.getString("expiresAt"),
            config = WireGuardTunnelConfig(
                serverPublicKey = config.getString("serverPublicKey"),
                endpoint = endpoint,
                // Falls back to the single endpoint when no usable candidates are sent
                endpointCandidates = config.optJSONArray("endpointCandidates")
                    ?.toStringList()
                    ?.distinct()
                    ?.takeIf { it.isNotEmpty() }
                    ?: listOf(endpoint),
                assignedAddresses = config.getJSONArray("assignedAddresses").toStringList(),
                dnsServers = config.getJSONArray("dnsServers").toStringList(),
                allowedIps = config.getJSONArray("allowedIps").toStringList(),
                mtu = config.getInt("mtu"),
                persistentKeepaliveSeconds = config.getInt("persistentKeepaliveSeconds"),
            ),
        )
    }

    suspend fun revokeTunnel(
        accessToken: String,
        tunnelId: String,
    ) {
        request(
            path = "/v1/tunnels/$tunnelId",
            method = "DELETE",
            accessToken = accessToken,
        )
    }

    /**
     * Returns only the tunnel id and the new expiry; the config from createTunnel is not resent.
     */
    suspend fun renewTunnel(
        accessToken: String,
        tunnelId: String,
    ): TunnelLeaseRenewal {
        val payload = request(
            path = "/v1/tunnels/$tunnelId/renew",
            method = "POST",
            accessToken = accessToken,
            body = JSONObject(),
        )
        // tunnelId is taken from the response rather than echoed from the argument.
        return TunnelLeaseRenewal(
            tunnelId = payload.getString("tunnelId"),
            expiresAt = payload.getString("expiresAt"),
        )
    }

    /**
     * A public GET, so no token is needed to show prices and networks.
     */
    suspend fun fetchCryptoPaymentOptions(): CryptoPaymentOptions {
        val payload = request("/v1/billing/crypto/options")
        // optJSONArray returns null when "products" is missing or not an array, which selects the
        // single fallback product. That fallback uses the top-level priceUsd, a fixed priceRub of
        // 250 and 30 days. An empty array gives an empty list, not the fallback.
        val products = payload.optJSONArray("products")?.let { array ->
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // durationDays is null when the key is missing or holds JSON null; otherwise
                // optInt reads it. lifetime defaults to false and savingsPercent to 0.
                PremiumProductOption(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    priceUsd = item.getString("priceUsd"),
                    priceRub = item.getInt("priceRub"),
                    durationDays = if (item.isNull("durationDays")) null else item.optInt("durationDays"),
                    lifetime = item.optBoolean("lifetime", false),
                    savingsPercent = item.optInt("savingsPercent", 0),
                )
            }
        } ?: listOf(
            PremiumProductOption(
                id = "monthly",
                name = "1 месяц",
                priceUsd = payload.getString("priceUsd"),
                priceRub = 250,
                durationDays = 30,
                lifetime = false,
                savingsPercent = 0,
            )
        )
        // networks, priceUsd and premiumDays are required even when products are present.
        val networks = payload.getJSONArray("networks")
        return CryptoPaymentOptions(
            priceUsd = payload.getString("priceUsd"),
            premiumDays = payload.getInt("premiumDays"),
            products = products,
            networks = (0 until networks.length()).map { index ->
                val item = networks.getJSONObject(index)
                val tokens = item.getJSONArray("tokens")
                // kind defaults to "evm". A network without an available flag is treated as
                // unavailable.
                CryptoNetworkOption(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    kind = item.optString("kind", "evm"),
                    available = item.optBoolean("available", false),
                    tokens = (0 until tokens.length()).map { tokenIndex ->
                        val token = tokens.getJSONObject(tokenIndex)
                        CryptoTokenOption(
                            id = token.getString("id"),
                            symbol = token.getString("symbol"),
                        )
                    },
                )
            },
        )
    }

    suspend fun createCryptoInvoice(
        accessToken: String,
        network: String,
        token: String,
        productId: String,
    ): CryptoInvoice {
        // network, token and productId are sent as the caller gives them; the invoice comes back
        // nested under "invoice".
        val payload = request(
            path = "/v1/billing/crypto/invoices",
            method = "POST",
            accessToken = accessToken,
            body = JSONObject()
                .put("network", network)
                .put("token", token)
                .put("productId", productId),
        )
        return parseCryptoInvoice(payload.getJSONObject("invoice"))
    }

    suspend fun confirmCryptoInvoice(
        accessToken: String,
        invoiceId: String,
        transactionHash: String,
    ): CryptoPaymentConfirmation {
        // This is the only call that raises the read timeout, from the default 3000 ms to 12000
        // ms; the connect timeout stays at 3000 ms.
        val payload = request(
            path = "/v1/billing/crypto/invoices/$invoiceId/confirm",
            method = "POST",
            accessToken = accessToken,
            body = JSONObject()
                .put("transactionHash", transactionHash),
            readTimeoutMs = 12000,
        )
        // Both the updated invoice and the resulting entitlement must be present, or the call
        // throws after the server has already accepted the confirmation.
        return CryptoPaymentConfirmation(
            invoice = parseCryptoInvoice(payload.getJSONObject("invoice")),
            entitlement = parseEntitlement(payload.getJSONObject("entitlement")),
        )
    }

    /**
     * productId and productName default to the same id and name as the fallback product in
     * fetchCryptoPaymentOptions. payerAddress becomes an empty string when absent.
     */
    private fun parseCryptoInvoice(payload: JSONObject): CryptoInvoice {
        return CryptoInvoice(
            invoiceId = payload.getString("invoiceId"),
            network = payload.getString("network"),
            networkName = payload.getString("networkName"),
            token = payload.getString("token"),
            tokenSymbol = payload.getString("tokenSymbol"),
            productId = payload.optString("productId", "monthly"),
            productName = payload.optString("productName", "1 месяц"),
            amount = payload.getString("amount"),
            payerAddress = payload.optString("payerAddress"),
            recipientAddress = payload.getString("recipientAddress"),
            walletUri = payload.getString("walletUri"),
            expiresAt = payload.getString("expiresAt"),
            status = payload.getString("status"),
            transactionHash = payload.optString("transactionHash").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * Shared by createAnonymousSession, fetchEntitlement, activateTestAccess, confirmCryptoInvoice
     * and parseAccountSnapshot, so all five need the same six required fields.
     */
    private fun parseEntitlement(payload: JSONObject): Entitlement {
        // Blank values and the literal "null" both mean the date is absent
        return Entitlement(
            planId = payload.getString("planId"),
            planName = payload.getString("planName"),
            adsEnabled = payload.getBoolean("adsEnabled"),
            activeDevices = payload.getInt("activeDevices"),
            maxDevices = payload.getInt("maxDevices"),
            vpnAccessActive = payload.getBoolean("vpnAccessActive"),
            vpnAccessUntil = payload.optString("vpnAccessUntil").takeIf { it.isNotBlank() && it != "null" },
            premiumUntil = payload.optString("premiumUntil").takeIf { it.isNotBlank() && it != "null" },
            lifetimePremium = payload.optBoolean("lifetimePremium", false),
        )
    }

    private fun parseAccountSnapshot(payload: JSONObject): AccountSnapshot {
        // Profile and devices come from the nested "account" object, while the session id and
        // entitlement are read from the top level of the same response.
        val accountPayload = payload.getJSONObject("account")
        val devices = accountPayload.getJSONArray("devices")
        return AccountSnapshot(
            account = AccountProfile(
                id = accountPayload.getString("id"),
                email = accountPayload.getString("email"),
                activeDevices = accountPayload.getInt("activeDevices"),
                deviceLimit = accountPayload.getInt("deviceLimit"),
                isSupportAdmin = accountPayload.optBoolean("isSupportAdmin", false),
                devices = (0 until devices.length()).map { index ->
                    val item = devices.getJSONObject(index)
                    // All four device fields are required; createdAt stays a raw string.
                    AccountDevice(
                        id = item.getString("id"),
                        name = item.getString("name"),
                        platform = item.getString("platform"),
                        createdAt = item.getString("createdAt"),
                    )
                },
            ),
            currentSessionId = payload.getJSONObject("session").getString("id"),
            entitlement = parseEntitlement(payload.getJSONObject("entitlement")),
        )
    }

    /**
     * Used both inside conversations and in inbox summaries.
     */
    private fun parseSupportAccount(payload: JSONObject): SupportAccount {
        return SupportAccount(
            id = payload.getString("id"),
            email = payload.getString("email"),
        )
    }

    private fun parseSupportMessage(payload: JSONObject): SupportMessage {
        // The two read timestamps are null when absent, blank or the text "null"; every other
        // field is required.
        return SupportMessage(
            id = payload.getString("id"),
            accountId = payload.getString("accountId"),
            sender = payload.getString("sender"),
            body = payload.getString("body"),
            createdAt = payload.getString("createdAt"),
            readByUserAt = payload.optString("readByUserAt").takeIf { it.isNotBlank() && it != "null" },
            readByAdminAt = payload.optString("readByAdminAt").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    private fun parseSupportConversation(payload: JSONObject): SupportConversation {
        // Messages keep the order the server sends them in; an empty array gives an empty list.
        val messages = payload.getJSONArray("messages")
        return SupportConversation(
            account = parseSupportAccount(payload.getJSONObject("account")),
            messages = (0 until messages.length()).map { index ->
                parseSupportMessage(messages.getJSONObject(index))
            },
        )
    }

    /**
     * Copies each array element by index with getString, keeping order and duplicates.
     */
    private fun JSONArray.toStringList(): List<String> {
        return (0 until length()).map { index -> getString(index) }
    }

    /**
     * Every public method goes through here. It defaults to GET, no token, no body, no extra
     * headers and a 3000 ms read timeout, and returns the parsed 2xx body.
     */
    private suspend fun request(
        path: String,
        method: String = "GET",
        accessToken: String? = null,
        body: JSONObject? = null,
        requestHeaders: Map<String, String> = emptyMap(),
        readTimeoutMs: Int = 3000,
    ): JSONObject = withContext(Dispatchers.IO) {
        // openConnection does not contact the server yet; the settings below take effect when the
        // body is written or responseCode is read.
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 3000
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json")
            // Custom headers are applied after Accept and before Authorization and Content-Type,
            // so setRequestProperty lets those later two replace a same-named custom header.
            requestHeaders.forEach { (name, value) -> setRequestProperty(name, value) }
            accessToken?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                // The length is counted in UTF-8 bytes, not characters: {"code":"é"} is 13
                // characters but 14 bytes.
                val payload = body.toString().toByteArray(Charsets.UTF_8)
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // Fixed-length mode needs the exact byte count; writing more or fewer bytes than
                // payload.size makes the write fail.
                setFixedLengthStreamingMode(payload.size)
                // Writing the body opens the connection; every request property must already be
                // set before this line. A failed connect or write releases the connection too.
                runCatching { outputStream.use { it.write(payload) } }
                    .onFailure { disconnect() }.getOrThrow()
            }
        }
        try {
            // Reading responseCode sends the request when there is no body; a network failure
            // throws here, and finally still disconnects.
            val code = connection.responseCode
            // The error stream may be null, for example when the server sends no body, which the
            // safe calls below turn into an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A body that is missing or not valid JSON is treated as an empty object
            val payload = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            // The error code comes from the body's "error" field, or "request_failed" when the
            // field is missing or the body did not parse. For example, a 403 with a plain-text
            // body throws ControlApiException(403, "request_failed").
            if (code !in 200..299) {
                throw ControlApiException(code, payload.optString("error", "request_failed"))
            }
            // A 2xx body that did not parse comes back as an empty object, so the caller's first
            // get* call throws JSONException.
            payload
        } finally {
            // Runs on success and on every exception after the request is set up, so each call
            // releases its connection.
            connection.disconnect()
        }
    }
}
