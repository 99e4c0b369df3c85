/*
 * Holds one crypto payment invoice as an immutable value with generated equals and copy.
 */
package com.teldarel.app.data

/**
 * Amount and expiresAt stay unparsed strings, and transactionHash is the only field that may be
 * null.
 */
data class CryptoInvoice(
    val invoiceId: String,
    val network: String,
    val networkName: String,
    val token: String,
    val tokenSymbol: String,
    val productId: String,
    val productName: String,
    val amount: String,
    val payerAddress: String,
    val recipientAddress: String,
    val walletUri: String,
    val expiresAt: String,
    val status: String,
    val transactionHash: String?,
)
