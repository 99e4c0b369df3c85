package com.teldarel.app.ads

/**
 * How a rewarded ad ended: watched to the reward, closed before it, or not shown at all.
 */
sealed interface RewardedAdResult {
    data object Earned : RewardedAdResult

    data object ClosedEarly : RewardedAdResult

    data class Unavailable(val message: String) : RewardedAdResult
}
