/*
 * Opens the ad privacy options through the rewarded ad manager, stores the returned privacy
 * status, reports the outcome in a snackbar and then clears the loading flag.
 */
package com.teldarel.app.ui

import android.app.Activity

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldarel.app.ads.AdPrivacyStatus
import com.teldarel.app.ads.RewardedAdManager

internal suspend fun showPrivacyOptions(
    manager: RewardedAdManager,
    activity: Activity,
    snackbarHostState: SnackbarHostState,
    adPrivacyStatus: MutableState<AdPrivacyStatus>,
    privacyOptionsLoading: MutableState<Boolean>,
) {
    runCatching { manager.showPrivacyOptions(activity) }
        .onSuccess { result ->
            adPrivacyStatus.value = result.status
            // A result with an error message still updates the status above but is reported as a
            // failure; only a null message gives the success text.
            val message = result.errorMessage?.let { "Не удалось открыть настройки рекламы: $it" }
                ?: "Настройки рекламной конфиденциальности обновлены"
            snackbarHostState.showSnackbar(message)
        }
        .onFailure {
            snackbarHostState.showSnackbar("Не удалось открыть настройки рекламной конфиденциальности")
        }
    privacyOptionsLoading.value = false
}
