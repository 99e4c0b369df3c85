/*
 * Asks the control API to create a crypto invoice for a product and writes the outcome into
 * Compose state holders: the invoice on success, or a user-facing message on failure. The loading
 * flag is cleared once the call has ended either way.
 */
package com.teldarel.app.ui

import androidx.compose.runtime.MutableState
import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.ControlApiException
import com.teldarel.app.data.CryptoInvoice

public suspend inline fun requestCryptoInvoice(
    client: ControlApiClient,
    accountToken: String,
    network: String,
    paymentToken: String,
    productId: String,
    cryptoInvoice: MutableState<CryptoInvoice?>,
    cryptoError: MutableState<String?>,
    cryptoLoading: MutableState<Boolean>,
) {
    // runCatching turns any thrown Throwable into a failure, so nothing propagates out. A failure
    // leaves the invoice state untouched. Only a ControlApiException carries a server error code:
    // two known codes get specific messages, any other code gets a generic one, and any other
    // exception is reported as lost contact.
    runCatching {
        client.createCryptoInvoice(
            accessToken = accountToken,
            network = network,
            token = paymentToken,
            productId = productId,
        )
    }.onSuccess { cryptoInvoice.value = it }
        .onFailure { exc ->
            cryptoError.value = when (exc) {
                is ControlApiException -> when (exc.errorCode) {
                    "crypto_network_not_configured" -> "Эта сеть пока не подключена на сервере"
                    "invalid_payer_address" -> "Проверьте адрес кошелька-отправителя"
                    else -> "Не удалось создать крипто-счёт"
                }

                else -> "Нет связи с сервером оплаты"
            }
        }
    // This line is reached after both outcomes, because runCatching has already absorbed any
    // failure.
    cryptoLoading.value = false
}
