/*
 * Events of one rewarded ad, which AdmobUtil relays from the ad network.
 */
package com.ralsalio.gamekit.android.utils

/** What the game hears of a rewarded ad it asked for with showRewardedAd. */
interface RewardedAdCallback {
    fun onAdShown()
    fun onUserRewarded()
    fun onAdDismissed()
    fun onAdFailed(reason: String)
}
