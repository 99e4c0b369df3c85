package com.teldarel.app.data

/**
 * The transport policy as the control API sends it; payload and signature are URL-safe Base64 and
 * stay unverified until TransportPolicyVerifier checks them.
 */
data class SignedTransportPolicyEnvelope(
    val keyId: String,
    val algorithm: String,
    val payload: String,
    val signature: String,
)
