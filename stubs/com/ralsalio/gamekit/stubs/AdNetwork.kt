// STAND-IN (see README): replaces what cannot be had here; not the real service.
package com.ralsalio.gamekit.stubs

import android.app.Activity

/**
 * STAND-IN for the rewarded-ad network. An ad unit has an ad to show only when a test's own call
 * put it in [filledAdUnits]; showing one plays it through: shown, rewarded, dismissed.
 */
object AdNetwork {
    val filledAdUnits = mutableSetOf<String>()

    class RewardedAd(val adUnit: String, val personalized: Boolean) {
        fun show(activity: Activity, onShown: () -> Unit, onRewarded: () -> Unit, onDismissed: () -> Unit) {
            // Unlike a real rewarded ad, this grants the reward every time, at once, without the
            // player watching or being able to skip.
            onShown()
            onRewarded()
            onDismissed()
        }
    }

    fun load(adUnit: String, personalized: Boolean, onLoaded: (RewardedAd) -> Unit, onFailed: (String) -> Unit) {
        if (adUnit in filledAdUnits) onLoaded(RewardedAd(adUnit, personalized)) else onFailed("no ad to show for $adUnit")
    }
}
