/*
 * Fetches the crypto payment options and reports the result through caller-owned Compose state:
 * options on success, a fixed message on failure. Neither field is cleared first.
 */
package com.teldarel.app.ui

import androidx.compose.runtime.MutableState

import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.CryptoPaymentOptions

internal suspend fun loadCryptoPaymentOptions(
    api: ControlApiClient,
    cryptoOptions: MutableState<CryptoPaymentOptions?>,
    cryptoError: MutableState<String?>,
    cryptoLoading: MutableState<Boolean>
) {
    runCatching { api.fetchCryptoPaymentOptions() }
        .onSuccess { cryptoOptions.value = it }
        .onFailure { cryptoError.value = "Не удалось загрузить способы оплаты" }
    // This runs after either outcome, so the loading flag clears even when the fetch throws.
    cryptoLoading.value = false
}
