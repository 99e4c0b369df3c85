/*
 * Wraps the Google consent SDK (UMP) and Mobile Ads around a rewarded-ad flow. prepare refreshes
 * consent information, shows the consent form if one is required, and initializes Mobile Ads once
 * consent allows requests. showPrivacyOptions reopens the privacy form on demand. show loads and
 * displays a single rewarded ad tied to a session id and reports whether the reward was earned.
 * All three public suspend functions hold one mutex and run on the main dispatcher, and each
 * callback-based SDK call is bridged into a coroutine whose isActive checks block a resume after
 * cancellation.
 */
package com.teldarel.app.ads

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class RewardedAdManager(private val adUnitId: String) {
    /**
     * Set both by initializeAdsIfAllowed and by show, always under operationMutex on the main
     * thread, so MobileAds.initialize runs at most once per manager instance.
     */
    private var mobileAdsInitialized = false
    /**
     * Shared by prepare, showPrivacyOptions and show, so a second call waits until the current
     * flow finishes, including while an ad is on screen.
     */
    private val operationMutex = Mutex()

    /**
     * Reads the consent state the SDK already holds, without a network request; refreshFailed is
     * copied through unchanged so callers can tell that this state was not freshly updated.
     */
    private fun privacyStatus(activity: Activity, refreshFailed: Boolean = false): AdPrivacyStatus {
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        return AdPrivacyStatus(
            canRequestAds = consentInformation.canRequestAds(),
            privacyOptionsRequired =
                consentInformation.privacyOptionsRequirementStatus ==
                    ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED,
            refreshFailed = refreshFailed
        )
    }

    /**
     * Does nothing when consent does not yet allow requests or when initialization already ran, so
     * it can be called after every consent step.
     */
    private fun initializeAdsIfAllowed(activity: Activity, status: AdPrivacyStatus) {
        if (!status.canRequestAds || mobileAdsInitialized) return
        MobileAds.initialize(activity.applicationContext)
        mobileAdsInitialized = true
    }

    suspend fun prepare(activity: Activity): AdPrivacyStatus {
        return operationMutex.withLock {
            withContext(Dispatchers.Main.immediate) {
                val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
                // Both SDK callbacks end here: the success path continues to the consent form, and
                // the failure path resumes with refreshFailed = true plus whatever consent state
                // the SDK had stored before.
                val status = suspendCancellableCoroutine<AdPrivacyStatus> { continuation ->
                    val requestParameters = ConsentRequestParameters.Builder().build()
                    consentInformation.requestConsentInfoUpdate(
                        activity,
                        requestParameters,
                        {
                            // The form callback passes null when nothing went wrong, so
                            // refreshFailed is true only if the form failed to load or show; a
                            // form that is not required also reports null.
                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                                if (continuation.isActive) {
                                    continuation.resume(privacyStatus(activity, refreshFailed = formError != null))
                                }
                            }
                        },
                        {
                            if (continuation.isActive) {
                                continuation.resume(privacyStatus(activity, refreshFailed = true))
                            }
                        }
                    )
                }

                // Runs after the form is dismissed, so a user who has just granted consent gets
                // Mobile Ads initialized within this same call.
                initializeAdsIfAllowed(activity, status)
                status
            }
        }
    }

    suspend fun showPrivacyOptions(activity: Activity): AdPrivacyOptionsResult {
        return operationMutex.withLock {
            withContext(Dispatchers.Main.immediate) {
                // If the privacy options form is not required, the current status is returned
                // without showing any UI.
                val currentStatus = privacyStatus(activity)
                if (!currentStatus.privacyOptionsRequired) {
                    return@withContext AdPrivacyOptionsResult(currentStatus)
                }

                val result = suspendCancellableCoroutine<AdPrivacyOptionsResult> { continuation ->
                    UserMessagingPlatform.showPrivacyOptionsForm(
                        activity
                    ) { formError ->
                        if (continuation.isActive) {
                            continuation.resume(
                                AdPrivacyOptionsResult(
                                    status = privacyStatus(activity, refreshFailed = formError != null),
                                    errorMessage = formError?.message
                                )
                            )
                        }
                    }
                }

                // The user may have changed their choice in the form, so the status is checked
                // again before initializing.
                initializeAdsIfAllowed(activity, result.status)
                result
            }
        }
    }

    suspend fun show(activity: Activity, sessionId: String): RewardedAdResult {
        return operationMutex.withLock {
            withContext(Dispatchers.Main.immediate) {
                val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
                // Uses the stored consent state only; this call makes no consent request and shows
                // no form, so show depends on prepare having run earlier for a new user.
                if (!consentInformation.canRequestAds()) {
                    return@withContext RewardedAdResult.Unavailable(
                        "Нужно подтвердить настройки конфиденциальности рекламы"
                    )
                }

                // Initializes here as well, so show still works when consent already allowed
                // requests but prepare never initialized the SDK.
                if (!mobileAdsInitialized) {
                    MobileAds.initialize(activity.applicationContext)
                    mobileAdsInitialized = true
                }

                suspendCancellableCoroutine<RewardedAdResult> { continuation ->
                    RewardedAd.load(
                        activity,
                        adUnitId,
                        AdRequest.Builder().build(),
                        object : RewardedAdLoadCallback() {
                            override fun onAdLoaded(ad: RewardedAd) {
                                // Local to this loaded ad: the reward listener sets it, and the
                                // dismiss callback reads it. An ad closed before the reward fires
                                // resumes with ClosedEarly; one closed afterwards resumes with
                                // Earned.
                                var earned = false
                                // Passes the session id as the server-side verification user id,
                                // so reward callbacks sent to a server can be matched to this
                                // session.
                                ad.setServerSideVerificationOptions(
                                    ServerSideVerificationOptions.Builder()
                                        .setUserId(sessionId)
                                        .build()
                                )
                                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                                    override fun onAdDismissedFullScreenContent() {
                                        if (continuation.isActive) {
                                            continuation.resume(
                                                if (earned) RewardedAdResult.Earned else RewardedAdResult.ClosedEarly
                                            )
                                        }
                                    }

                                    override fun onAdFailedToShowFullScreenContent(error: AdError) {
                                        if (continuation.isActive) {
                                            continuation.resume(RewardedAdResult.Unavailable(error.message))
                                        }
                                    }
                                }

                                // The reward listener only records the reward; the result is
                                // decided when the ad is dismissed or fails to show.
                                ad.show(activity) {
                                    earned = true
                                }
                            }

                            // A failed load resumes with Unavailable and the SDK's error message,
                            // and no ad is shown.
                            override fun onAdFailedToLoad(error: LoadAdError) {
                                if (continuation.isActive) {
                                    continuation.resume(RewardedAdResult.Unavailable(error.message))
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}
