/*
 * Calls ControlApiClient against the control API at BuildConfig.CONTROL_API_BASE_URL and checks
 * sessions and entitlements, accounts with their devices, support messages, Xray leases and
 * WireGuard tunnels. It also covers crypto invoices, the signed transport policy and the news and
 * update host. Each session() call uses a fresh install id, so the tests share no device or
 * account. refused() runs a suspending call and returns the ControlApiException it must throw,
 * whose statusCode or errorCode the tests compare. StandIn calls change server state the client
 * has no call for, such as granting rewarded access or marking an invoice paid.
 */
package com.teldarel.app.data

import androidx.test.core.app.ApplicationProvider
import com.teldarel.app.BuildConfig
import com.teldarel.app.StandIn
import com.teldarel.app.domain.selectRecommendedServer
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ControlApiClientTest {
    private val api = ControlApiClient(BuildConfig.CONTROL_API_BASE_URL)
    /**
     * JUnit creates a new instance for each test, so each test gets its own email.
     */
    private val email = "user${System.nanoTime()}@example.test"

    private suspend fun session() = api.createAnonymousSession("install-${System.nanoTime()}", BuildConfig.VERSION_CODE)

    /**
     * assertThrows takes a blocking lambda, so the suspending block runs inside runBlocking.
     */
    private fun refused(block: suspend () -> Unit): ControlApiException =
        assertThrows(ControlApiException::class.java) { runBlocking { block() } }

    @Test
    fun anonymousSessionIsFreeWithoutVpnAndTheCatalogOffersAFreeServer() = runBlocking {
        val session = session()
        with(session.entitlement) { assertTrue(planId == "free" && adsEnabled && !vpnAccessActive) }
        assertEquals(session.entitlement, api.fetchEntitlement(session.accessToken))
        assertEquals(401, refused { api.fetchEntitlement("unknown-token") }.statusCode)

        val servers = api.fetchServerCatalog().servers
        assertTrue(servers.isNotEmpty() && servers.all { it.available })
        assertEquals("de-fra-01", selectRecommendedServer(servers)?.id)
    }

    @Test
    fun accountCollectsDevicesByPasswordAndCodeAndLogoutAllEndsThem() = runBlocking {
        // Three sessions act as three devices of one account.
        val (first, second, third) = listOf(session(), session(), session())
        val registered = api.registerAccount(first.accessToken, email, "password-1", "Phone")
        // Registering attaches the calling session as the account's first device.
        assertEquals(first.sessionId, registered.currentSessionId)
        assertEquals(listOf(first.sessionId), registered.account.devices.map { it.id })

        val loggedIn = api.loginAccount(second.accessToken, email, "password-1", "Tablet")
        assertEquals(registered.account.id, loggedIn.account.id)
        assertEquals(setOf(first.sessionId, second.sessionId), loggedIn.account.devices.map { it.id }.toSet())
        assertEquals("invalid_credentials", refused { api.loginAccount(third.accessToken, email, "wrong-password", "X") }.errorCode)

        val code = api.createDeviceLoginCode(first.accessToken).code
        // Device codes are seven digits, and the code itself is the failure message.
        assertTrue(code, code.matches(Regex("[0-9]{7}")))
        val redeemed = api.redeemDeviceLoginCode(third.accessToken, code, "Laptop")
        assertEquals(third.sessionId, redeemed.currentSessionId)
        assertEquals(3, redeemed.account.devices.size)

        api.removeAccountDevice(first.accessToken, second.sessionId)
        assertEquals(setOf(first.sessionId, third.sessionId), api.fetchAccount(first.accessToken).account.devices.map { it.id }.toSet())

        // Logging out all devices also ends the third session's link to the account, so that
        // session now gets account_required.
        api.logoutAccount(first.accessToken, allDevices = true)
        assertEquals("account_required", refused { api.fetchAccount(third.accessToken) }.errorCode)
    }

    @Test
    fun userMessageReachesTheSupportInboxAndTheReplyComesBack() = runBlocking {
        val user = session().accessToken
        val account = api.registerAccount(user, email, "password-1", "Phone").account
        val text = "Не подключается ${System.nanoTime()}"
        api.sendSupportMessage(user, text)
        assertEquals(listOf(text), api.fetchSupportConversation(user).messages.map { it.body })

        val admin = session().accessToken
        assertTrue(api.loginAccount(admin, StandIn.ADMIN_EMAIL, StandIn.ADMIN_PASSWORD, "Support").account.isSupportAdmin)
        // single fails unless exactly one inbox entry belongs to the new account; its last message
        // is the user's text, with one unread.
        val entry = api.fetchSupportInbox(admin).single { it.account.id == account.id }
        assertEquals(text to 1, entry.lastMessage.body to entry.unreadCount)
        // Passing account.id addresses the reply to that user's conversation.
        api.sendSupportMessage(admin, "Переподключитесь", account.id)

        assertEquals(
            listOf("user" to text, "support" to "Переподключитесь"),
            api.fetchSupportConversation(user).messages.map { it.sender to it.body },
        )
    }

    @Test
    fun leasesAndTunnelsNeedAccessThenRenewUntilRevoked() = runBlocking {
        val session = session()
        val token = session.accessToken
        val serverId = selectRecommendedServer(api.fetchServerCatalog().servers)!!.id
        // Before any grant, the server refuses a lease with vpn_access_required.
        assertEquals("vpn_access_required", refused { api.createXrayLease(token, serverId) }.errorCode)

        StandIn.grantRewardedAd(session.sessionId)
        val lease = api.createXrayLease(token, serverId)
        assertEquals(serverId, lease.serverId)
        assertEquals(lease.leaseId, api.renewXrayLease(token, lease.leaseId).leaseId)
        api.revokeXrayLease(token, lease.leaseId)
        // After revocation the lease is gone, so renewing it returns 404.
        assertEquals(404, refused { api.renewXrayLease(token, lease.leaseId) }.statusCode)

        // A newly generated WireGuard key pair supplies the public key in base64.
        val tunnel = api.createTunnel(token, serverId, KeyPair().publicKey.toBase64())
        assertEquals(serverId, tunnel.serverId)
        assertTrue(tunnel.config.endpointCandidates.isNotEmpty() && tunnel.config.assignedAddresses.isNotEmpty())
        assertEquals(tunnel.tunnelId, api.renewTunnel(token, tunnel.tunnelId).tunnelId)
        api.revokeTunnel(token, tunnel.tunnelId)
        assertEquals(404, refused { api.renewTunnel(token, tunnel.tunnelId) }.statusCode)
    }

    @Test
    fun cryptoInvoiceIsPaidOnlyOnceTheTransactionIsConfirmed() = runBlocking {
        val token = session().accessToken
        val options = api.fetchCryptoPaymentOptions()
        assertTrue(options.products.any { it.id == "monthly" })
        // Takes the first available network and its first token; a new invoice starts as pending.
        val network = options.networks.first { it.available }
        val invoice = api.createCryptoInvoice(token, network.id, network.tokens.first().id, "monthly")
        assertEquals("pending", invoice.status)

        // 0x followed by 64 zero-padded hex digits of nanoTime, which differ from run to run.
        val hash = "0x%064x".format(System.nanoTime())
        assertEquals("transaction_not_confirmed", refused { api.confirmCryptoInvoice(token, invoice.invoiceId, hash) }.errorCode)
        StandIn.markInvoicePaid(invoice.invoiceId, hash)
        val confirmation = api.confirmCryptoInvoice(token, invoice.invoiceId, hash)
        assertEquals("paid" to hash, confirmation.invoice.status to confirmation.invoice.transactionHash)
        with(confirmation.entitlement) { assertTrue(planId == "premium" && !adsEnabled && vpnAccessActive && premiumUntil != null) }

        // first throws unless the options also include at least one unavailable network.
        val unavailable = options.networks.first { !it.available }
        assertEquals(
            "crypto_network_not_configured",
            refused { api.createCryptoInvoice(token, unavailable.id, unavailable.tokens.first().id, "monthly") }.errorCode,
        )
    }

    @Test
    fun signedTransportPolicyVerifiesOnlyWithItsKeyId() = runBlocking {
        val envelope = api.fetchTransportPolicy()
        val key = StandIn.transportPolicyKey()
        val policy = TransportPolicyVerifier.verify(envelope, BuildConfig.TRANSPORT_POLICY_KEY_ID, key)
        assertTrue(policy.policyVersion >= 1)
        with(policy.wireGuard) {
            // Checks that the live policy lies within these bounds: a total of 8 to 60 seconds, 2
            // to 15 seconds per endpoint and 1 to 8 candidates.
            assertTrue(totalConnectTimeoutMs in 8_000..60_000 && endpointConnectTimeoutMs in 2_000..15_000 && maximumEndpointCandidates in 1..8)
        }
        // The same envelope is refused when another key id is expected.
        assertThrows(IllegalArgumentException::class.java) { TransportPolicyVerifier.verify(envelope, "transport-policy-v2", key) }
        // Makes the body end in Unit, so the method returns void as JUnit requires rather than the
        // exception assertThrows returns.
        Unit
    }

    @Test
    fun updateHostServesTheNewsAndTheNextAndroidVersion() = runBlocking {
        val store = ClientNewsStore(ApplicationProvider.getApplicationContext())
        val ids = listOf("stand-in-news-3", "stand-in-news-2", "stand-in-news-1")
        // refresh fetches and stores three items newest first, and load then returns the same
        // items from storage.
        assertEquals(ids, store.refresh().map { it.id })
        assertEquals(ids, store.load().map { it.id })

        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a")) // Robolectric reports only armeabi-v7a
        // For an arm64 device, the update host offers version code 32 with Russian notes.
        val update = checkForAndroidUpdate(BuildConfig.VERSION_CODE, "ru", BuildConfig.APPLICATION_ID)
        assertEquals("0.4.13" to 32, update?.version to update?.versionCode)
        assertTrue(update!!.notes.startsWith("Более быстрое"))
    }
}
