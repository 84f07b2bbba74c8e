/*
 * Exercises social and ad features against stub SDKs: friend lists fetched through a helper
 * activity per platform, sharing split between platform posts and a system share sheet, and
 * rewarded ads that need a signed-in player.
 */
package com.ralsalio.gamekit

import android.content.Intent
import com.ralsalio.gamekit.android.RalsalioGameKit
import com.ralsalio.gamekit.android.activity.GameKitGetFriendsActivity
import com.ralsalio.gamekit.android.utils.RewardedAdCallback
import com.ralsalio.gamekit.entities.Friend
import com.ralsalio.gamekit.entities.ShareContent
import com.ralsalio.gamekit.entities.SocialPlatform.*
import com.ralsalio.gamekit.globals.Language
import com.ralsalio.gamekit.stubs.AdNetwork
import com.ralsalio.gamekit.stubs.SocialSdk
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SocialTest {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun fetchFriendsSignsInToPlatform() {
        initSdk()
        // For each platform the stub is seeded with friends, and the request starts
        // GameKitGetFriendsActivity; building that activity from the started intent is what lets
        // the promise settle with the same list.
        for ((platform, friends) in listOf(FACEBOOK to listOf(Friend("f1", "Ann")), VK to listOf(Friend("v1", "Ivan")))) {
            SocialSdk.friends[platform.platform] = friends
            val promise = RalsalioGameKit.fetchFriends(platform)
            Robolectric.buildActivity(GameKitGetFriendsActivity::class.java, app.nextStartedActivity).setup()
            assertEquals(friends, promise.await())
        }
        // SYSTEM has no friend list and rejects.
        assertEquals("Unsupported platform", RalsalioGameKit.fetchFriends(SYSTEM).awaitFailure().message)
    }

    @Test
    fun fetchFriendsWithoutActivityRejects() {
        // Initialising with only the application and no activity built means there is no current
        // activity, so both platforms reject.
        RalsalioGameKit.initialize(RuntimeEnvironment.getApplication(), false, Language.EN)
        for (platform in listOf(FACEBOOK, VK)) {
            assertEquals("current activity is null", RalsalioGameKit.fetchFriends(platform).awaitFailure().message)
        }
    }

    @Test
    fun shareGoesToPlatformsAndShareSheet() {
        val activity = initSdk()
        SocialSdk.posts.clear()
        val posts = listOf(ShareContent(FACEBOOK, "Hi", "https://g/f"), ShareContent(VK, "Hi", "https://g/v"))
        RalsalioGameKit.share(activity, (posts + ShareContent(SYSTEM, "Play", "https://g/s")).toTypedArray()).await()
        assertEquals(posts, SocialSdk.posts)
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Play https://g/s", send.getStringExtra(Intent.EXTRA_TEXT))
        // An empty array rejects.
        assertEquals("shareContents cannot be empty", RalsalioGameKit.share(activity, emptyArray()).awaitFailure().message)
    }

    @Test
    fun rewardedAdNeedsSignInAndReportsEachStep() {
        val heard = mutableListOf<String>()
        val callback = object : RewardedAdCallback {
            override fun onAdShown() { heard += "shown" }
            override fun onUserRewarded() { heard += "rewarded" }
            override fun onAdDismissed() { heard += "dismissed" }
            override fun onAdFailed(reason: String) { heard += "failed" }
        }
        // Marks chest as a unit with an ad available, unlike unfilled below.
        AdNetwork.filledAdUnits += "chest"
        val activity = initSdk()
        // Before login the call must report nothing at all, not even a failure.
        RalsalioGameKit.showRewardedAd("chest", "x", callback)
        assertEquals(emptyList<String>(), heard)
        RalsalioGameKit.login(activity).await()
        RalsalioGameKit.showRewardedAd("chest", "x", callback)
        // A shown ad reports shown, rewarded and dismissed in that order; an unfilled unit reports
        // only failed.
        assertEquals(listOf("shown", "rewarded", "dismissed"), heard)
        heard.clear()
        RalsalioGameKit.showRewardedAd("unfilled", null, callback)
        assertEquals(listOf("failed"), heard)
        // With the stubs in place both availability checks must be true.
        assertTrue(RalsalioGameKit.plug.isAdmobAvailable() && RalsalioGameKit.plug.isCloudBillingAvailable())
    }
}
