/*
 * Pairs a crypto invoice with an entitlement in one immutable value.
 */
package com.teldarel.app.data

data class CryptoPaymentConfirmation(
    val invoice: CryptoInvoice,
    val entitlement: Entitlement,
)
