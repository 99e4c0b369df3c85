// Stand-in for Google Mobile Ads' rewarded ads (not served). No ad is filled ("No fill.") unless a
// test's own call to queueTestAd put one in the queue; showing it reports the reward when the test
// asked for one, then dismisses.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class ServerSideVerificationOptions private constructor(val userId: String?) {
    class Builder {
        private var userId: String? = null

        fun setUserId(userId: String) = apply { this.userId = userId }

        fun build() = ServerSideVerificationOptions(userId)
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class RewardedAd private constructor(private val watchedToEnd: Boolean) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var serverSideVerificationOptions: ServerSideVerificationOptions? = null

    fun setServerSideVerificationOptions(options: ServerSideVerificationOptions) {
        serverSideVerificationOptions = options
    }

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        if (watchedToEnd) listener.onUserEarnedReward(REWARD_AMOUNT)
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        private const val REWARD_AMOUNT = 1
        private val queue = ArrayDeque<RewardedAd>()

        /** For tests only: fills the next load with an ad that is watched to the end or closed early. */
        @JvmStatic
        fun queueTestAd(watchedToEnd: Boolean) = synchronized(queue) { queue.addLast(RewardedAd(watchedToEnd)) }

        @JvmStatic
        fun load(activity: Activity, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            // Answers at once on the calling thread and ignores adUnitId and request, whereas
            // Google's load answers later.
            val ad = synchronized(queue) { queue.removeFirstOrNull() }
            if (ad != null) callback.onAdLoaded(ad) else callback.onAdFailedToLoad(LoadAdError(3, "No fill."))
        }
    }
}
