/*
 * Checks TransportPolicyVerifier.verify with envelopes this test signs itself. The payload JSON
 * and its SHA256withECDSA signature travel as unpadded base64url, alongside a key id and an
 * algorithm name. Each envelope is verified against a fresh P-256 public key at a fixed now. The
 * default payload sits on every accepted boundary, and each refusal moves one value just past one
 * of them.
 */
package com.teldarel.app.data

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransportPolicyVerifierTest {
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /**
     * keys.public.encoded is the X.509 form, passed on as standard base64.
     */
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val now = Instant.parse("2026-05-01T12:00:00Z")

    private fun payload(
        issuedAt: String = "2026-05-01T12:05:00Z", expiresAt: String = "2026-05-31T12:05:00Z", enabled: Boolean = true,
        total: Long = 16_000, endpoint: Long = 15_000, candidates: Int = 8,
    ) = """{"schemaVersion":1,"policyVersion":7,"issuedAt":"$issuedAt","expiresAt":"$expiresAt","transports":{"wireGuard":{"enabled":$enabled,""" +
        """"totalConnectTimeoutMs":$total,"endpointConnectTimeoutMs":$endpoint,"maximumEndpointCandidates":$candidates}}}"""

    /**
     * signed defaults to body; passing anything else gives a signature over different bytes. The
     * expected key id is always policy-1.
     */
    private fun verify(body: String, signed: String = body, keyId: String = "policy-1", algorithm: String = "ES256-DER"): TransportPolicy {
        // The JCA ECDSA signer emits DER, matching the ES256-DER algorithm name.
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(signed.toByteArray()); sign() }
        val url = Base64.getUrlEncoder().withoutPadding()
        val envelope = SignedTransportPolicyEnvelope(keyId, algorithm, url.encodeToString(body.toByteArray()), url.encodeToString(signature))
        return TransportPolicyVerifier.verify(envelope, "policy-1", publicKey, now)
    }

    @Test
    fun signedPolicyAtEveryBoundaryVerifies() {
        assertEquals(
            TransportPolicy(
                7, Instant.parse("2026-05-01T12:05:00Z"), Instant.parse("2026-05-31T12:05:00Z"),
                WireGuardTransportPolicy(16_000, 15_000, 8),
            ),
            verify(payload()),
        )
    }

    @Test
    fun policiesBreakingAnyRuleAreRefused() {
        // issuedAt may be at most five minutes after now, and an expiry equal to now already
        // counts as expired. A lifetime beyond 30 days is refused, as are totals below 8_000 and
        // endpoint timeouts below 2_000. With 15_000 per endpoint and 8 candidates, a total of
        // 16_000 passes while 15_999 fails.
        val refusals = listOf(
            { verify(payload(), algorithm = "ES256") } to "Unsupported transport policy algorithm",
            { verify(payload(), keyId = "policy-2") } to "Unexpected transport policy key ID",
            { verify(payload(), signed = payload(total = 60_000)) } to "Invalid transport policy signature",
            { verify(payload(issuedAt = "2026-05-01T12:05:01Z")) } to "Transport policy is not active",
            { verify(payload(issuedAt = "2026-04-30T12:00:00Z", expiresAt = "2026-05-01T12:00:00Z")) } to "Transport policy has expired",
            { verify(payload(expiresAt = "2026-05-31T12:05:01Z")) } to "Transport policy lifetime is too long",
            { verify(payload(enabled = false)) } to "WireGuard policy is disabled",
            { verify(payload(total = 7_999)) } to "Invalid total connect timeout",
            { verify(payload(endpoint = 1_999)) } to "Invalid endpoint connect timeout",
            { verify(payload(total = 15_999)) } to "Total connect timeout is too short for endpoint candidate limit",
        )
        for ((attempt, message) in refusals) {
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { attempt() }.message)
        }
    }
}
