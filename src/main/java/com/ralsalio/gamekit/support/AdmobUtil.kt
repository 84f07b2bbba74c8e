/*
 * Loads and shows one rewarded ad through AdNetwork and passes each outcome to the game's
 * RewardedAdCallback. Personalisation follows the stored consent. Load failures go straight to
 * onAdFailed, and a null activity turns a loaded ad into a failure.
 */
package com.ralsalio.gamekit.support

import android.app.Activity
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.android.utils.RewardedAdCallback
import com.ralsalio.gamekit.stubs.AdNetwork

/**
 * The rewarded-ad module; RalsalioGameKit.showRewardedAd finds it by name.
 */
class AdmobUtil {
    companion object {
        /** Loads a rewarded ad for [adName] and shows it on [activity], telling [callback] how it went. */
        fun createAndLoadRewardedAd(adName: String, extensionParam: String?, activity: Activity?, callback: RewardedAdCallback) {
            // A null consentConfig counts as personalised; only an explicit under-age true turns
            // personalisation off.
            val personalized = GameKitBridge.consentConfig?.isUnderAgeOfConsent != true
            AdNetwork.load(adName, personalized, { ad ->
                if (activity == null) {
                    callback.onAdFailed("current activity is null")
                } else {
                    ad.show(activity, callback::onAdShown, callback::onUserRewarded, callback::onAdDismissed)
                }
            }, callback::onAdFailed)
        }
    }
}
