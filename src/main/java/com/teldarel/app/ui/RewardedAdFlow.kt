/*
 * Shows a rewarded ad and, once the reward is earned, polls the server until the new access time
 * appears. Each fetched entitlement is copied into the shared entitlement and account-status
 * states. Snackbars report every outcome, and adLoading is cleared on both the early-return and
 * the final path.
 */
package com.teldarel.app.ui

import android.app.Activity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldarel.app.ads.RewardedAdManager
import com.teldarel.app.ads.RewardedAdResult
import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.Entitlement
import kotlinx.coroutines.delay

internal suspend fun rewardedAdFlow(
    snackbarHostState: SnackbarHostState,
    rewardedAdManager: RewardedAdManager,
    currentActivity: Activity,
    sessionId: String,
    entitlement: MutableState<Entitlement?>,
    api: ControlApiClient,
    token: String,
    accountStatus: MutableState<String?>,
    adLoading: MutableState<Boolean>,
) {
    // Any exception from show becomes Unavailable, so it gets the same snackbar as a normal
    // unavailability.
    val adResult = runCatching { rewardedAdManager.show(currentActivity, sessionId) }
        .getOrElse { RewardedAdResult.Unavailable("ошибка загрузки") }
    if (adResult != RewardedAdResult.Earned) {
        when (adResult) {
            RewardedAdResult.ClosedEarly -> snackbarHostState.showSnackbar(
                "Досмотрите рекламу, чтобы получить 2 часа VPN",
            )
            is RewardedAdResult.Unavailable -> snackbarHostState.showSnackbar(
                "Реклама пока недоступна: ${adResult.message}",
            )
            // Earned cannot reach here because of the guard above; this branch only keeps the when
            // exhaustive.
            RewardedAdResult.Earned -> Unit
        }
        adLoading.value = false
        return
    }
    snackbarHostState.showSnackbar("Реклама просмотрена. Google подтверждает +2 часа…")
    // The expiry before the ad is the baseline; any active entitlement with a different expiry,
    // including one that was null before, counts as the grant.
    val before = entitlement.value?.vpnAccessUntil
    var reward: Entitlement? = null
    // Poll once a second until the server reports a new access expiry for the reward.
    repeat(20) {
        // After a reward is found, the remaining iterations return at once, so there are at most
        // 20 fetches, about 20 seconds.
        if (reward != null) return@repeat
        delay(1_000)
        // A failed fetch skips this tick and leaves both states unchanged.
        val current = runCatching { api.fetchEntitlement(token) }.getOrElse { return@repeat }
        entitlement.value = current
        accountStatus.value = entitlementStatus(current)
        if (current.vpnAccessActive && current.vpnAccessUntil != before) reward = current
    }
    snackbarHostState.showSnackbar(
        if (reward != null) "+2 часа VPN начислены"
        else "Подтверждение Google ещё обрабатывается. Статус обновится автоматически позже.",
    )
    adLoading.value = false
}
