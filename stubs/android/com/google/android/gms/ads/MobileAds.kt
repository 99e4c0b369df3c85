// Stand-in for Google Mobile Ads (not served): only the members RewardedAdManager calls. No ad
// network is reached; see rewarded/RewardedAd.kt for when an ad is filled.
package com.google.android.gms.ads

import android.content.Context

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

/**
 * The reward is an Int here, whereas Google's listener is given a RewardItem.
 */
fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: Int)
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) = Unit
}
