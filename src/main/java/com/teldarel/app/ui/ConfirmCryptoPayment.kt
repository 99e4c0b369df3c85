/*
 * Confirms a crypto invoice payment with the control API, using the invoice id and a transaction
 * hash, and writes the result into the Compose state holders the caller passes in. On success it
 * stores the new entitlement, its status text and the updated invoice. It then closes the premium
 * dialog and waits on a snackbar that shows when premium expires. On failure it only sets a
 * user-facing error chosen by the server's error code. The loading flag is cleared last in both
 * cases.
 */
package com.teldarel.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.ControlApiException
import com.teldarel.app.data.CryptoInvoice
import com.teldarel.app.data.CryptoPaymentConfirmation
import com.teldarel.app.data.Entitlement

suspend fun confirmCryptoPayment(
    client: ControlApiClient,
    accountToken: String,
    invoice: CryptoInvoice,
    transactionHash: String,
    snackbarHostState: SnackbarHostState,
    entitlementState: MutableState<Entitlement?>,
    accountStatusState: MutableState<String?>,
    cryptoInvoiceState: MutableState<CryptoInvoice?>,
    premiumDialogVisibleState: MutableState<Boolean>,
    cryptoErrorState: MutableState<String?>,
    cryptoLoadingState: MutableState<Boolean>,
) {
    runCatching<CryptoPaymentConfirmation> {
        client.confirmCryptoInvoice(
            accessToken = accountToken,
            invoiceId = invoice.invoiceId,
            transactionHash = transactionHash,
        )
    }.onSuccess { confirmation ->
        entitlementState.value = confirmation.entitlement
        accountStatusState.value = entitlementStatus(confirmation.entitlement)
        cryptoInvoiceState.value = confirmation.invoice
        premiumDialogVisibleState.value = false

        // Lifetime premium gets a fixed text. Otherwise premiumUntil has its T replaced by a space
        // and is cut to 16 characters, so an ISO timestamp shows its date and hours:minutes.
        val expiry = if (confirmation.entitlement.lifetimePremium) {
            "навсегда"
        } else {
            "до ${confirmation.entitlement.premiumUntil?.replace("T", " ")?.take(16)} UTC"
        }
        snackbarHostState.showSnackbar("Оплата подтверждена. Premium активирован $expiry")
    }.onFailure { error ->
        cryptoErrorState.value =
            if (error is ControlApiException) {
                // Known server error codes map to specific messages, and any other code gets a
                // generic message. Exceptions that are not ControlApiException get the
                // no-connection message instead.
                when (error.errorCode) {
                    "invalid_transaction_hash" -> "Проверьте hash или signature транзакции"
                    "transaction_not_confirmed" -> "Транзакция найдена, но подтверждений пока недостаточно"
                    "transaction_failed" -> "Транзакция завершилась ошибкой"
                    "invalid_crypto_payment" -> "В транзакции не найден нужный перевод"
                    "crypto_transaction_already_used" -> "Эта транзакция уже была использована"
                    "crypto_invoice_expired" -> "Счёт истёк — создайте новый"
                    else -> "Не удалось проверить транзакцию"
                }
            } else {
                "Нет связи с сервером проверки"
            }
    }

    // showSnackbar suspends until the snackbar is dismissed, so on success the loading flag stays
    // true until then.
    cryptoLoadingState.value = false
}
