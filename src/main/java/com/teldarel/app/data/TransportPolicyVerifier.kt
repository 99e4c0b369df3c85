/*
 * Checks a signed transport policy envelope and builds a TransportPolicy from its payload. It
 * first matches the algorithm and key ID, then checks the ECDSA P-256 signature over the raw
 * payload bytes, and only then reads the JSON for schema, version, validity window and WireGuard
 * limits. Every failed check throws instead of returning, so a caller gets a policy only when all
 * checks pass. Ordering against earlier accepted versions is left to isTransportPolicyUpgrade.
 */
package com.teldarel.app.data

import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64

import org.json.JSONObject

object TransportPolicyVerifier {
    private const val CLOCK_SKEW_SECONDS = 300L
    /**
     * Thirty days in seconds, which is 2,592,000.
     */
    private const val MAX_POLICY_LIFETIME_SECONDS = 30L * 24 * 60 * 60

    fun verify(envelope: SignedTransportPolicyEnvelope, expectedKeyId: String, publicKeyBase64: String, now: Instant = Instant.now()): TransportPolicy {
        require(envelope.algorithm == "ES256-DER") { "Unsupported transport policy algorithm" }
        require(envelope.keyId == expectedKeyId) { "Unexpected transport policy key ID" }
        require(publicKeyBase64.isNotBlank()) { "Transport policy public key is missing" }

        // The payload and signature use URL-safe Base64, while the public key below uses standard
        // Base64. Malformed input throws IllegalArgumentException.
        val payload = Base64.getUrlDecoder().decode(envelope.payload)
        val signature = Base64.getUrlDecoder().decode(envelope.signature)
        val publicKey = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64))
        )
        // Rejects keys that are not EC, and EC keys whose curve field is not 256 bits.
        require(publicKey is ECPublicKey && publicKey.params.curve.field.fieldSize == 256) {
            "Transport policy public key must use P-256"
        }
        // SHA256withECDSA expects a DER-encoded signature, which matches the ES256-DER algorithm
        // checked above.
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(publicKey)
        verifier.update(payload)
        require(verifier.verify(signature)) { "Invalid transport policy signature" }

        // The JSON is parsed only after the signature passes. Missing or mistyped fields make the
        // JSONObject getters throw.
        val body = JSONObject(String(payload, Charsets.UTF_8))
        require(body.getInt("schemaVersion") == 1) { "Unsupported transport policy schema" }
        val policyVersion = body.getLong("policyVersion")
        require(policyVersion >= 1) { "Invalid transport policy version" }
        val issuedAt = Instant.parse(body.getString("issuedAt"))
        val expiresAt = Instant.parse(body.getString("expiresAt"))
        // issuedAt may be ahead of the clock by up to 300 seconds: now+240s passes, now+360s
        // fails.
        require(!issuedAt.isAfter(now.plusSeconds(CLOCK_SKEW_SECONDS))) { "Transport policy is not active" }
        require(expiresAt.isAfter(now)) { "Transport policy has expired" }
        require(expiresAt.isAfter(issuedAt)) { "Invalid transport policy lifetime" }
        require(expiresAt.epochSecond - issuedAt.epochSecond <= MAX_POLICY_LIFETIME_SECONDS) {
            "Transport policy lifetime is too long"
        }

        val wireGuard = body.getJSONObject("transports").getJSONObject("wireGuard")
        require(wireGuard.getBoolean("enabled")) { "WireGuard policy is disabled" }
        val totalTimeout = wireGuard.getLong("totalConnectTimeoutMs")
        val endpointTimeout = wireGuard.getLong("endpointConnectTimeoutMs")
        val candidateLimit = wireGuard.getInt("maximumEndpointCandidates")
        // The bounds are inclusive. The built-in default of 24000, 8000 and 8 passes them, and it
        // also passes the check below, since 8 × 2000 = 16000 ≤ 24000.
        require(totalTimeout in 8_000..60_000) { "Invalid total connect timeout" }
        require(endpointTimeout in 2_000..15_000) { "Invalid endpoint connect timeout" }
        require(candidateLimit in 1..8) { "Invalid endpoint candidate limit" }
        // Each candidate needs at least the minimum endpoint timeout of 2 seconds.
        require(totalTimeout >= candidateLimit * 2_000L) { "Total connect timeout is too short for endpoint candidate limit" }

        return TransportPolicy(
            policyVersion = policyVersion,
            issuedAt = issuedAt,
            expiresAt = expiresAt,
            wireGuard = WireGuardTransportPolicy(
                totalConnectTimeoutMs = totalTimeout,
                endpointConnectTimeoutMs = endpointTimeout,
                maximumEndpointCandidates = candidateLimit
            )
        )
    }
}
