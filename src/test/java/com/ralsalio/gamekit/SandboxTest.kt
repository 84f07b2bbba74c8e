/*
 * Checks that in sandbox mode tracked calls are written under the GameKitTracking log tag as the
 * event name followed by its arguments in braces, or the bare name when there are none. It also
 * checks that reaching the purchase level amount logs one event.
 */
package com.ralsalio.gamekit

import com.ralsalio.gamekit.android.RalsalioGameKit
import com.ralsalio.gamekit.android.utils.cloud.utils.CloudMsgManager
import com.ralsalio.gamekit.android.utils.cloud.CloudGame
import com.ralsalio.gamekit.entities.ShareContent
import com.ralsalio.gamekit.entities.SocialPlatform
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SandboxTest {
    /**
     * Reads only that tag's messages, so other logging does not affect the comparisons.
     */
    private fun events() = ShadowLog.getLogsForTag("GameKitTracking").map { it.msg }

    @Test
    fun sandboxCallsLogTheirEvents() {
        val activity = signedIn(isSandbox = true)
        // Clearing after sign-in drops the events logged during setup.
        ShadowLog.clear()
        RalsalioGameKit.currentLanguage
        RalsalioGameKit.fetchProductCatalog(listOf("a", "b"))
        RalsalioGameKit.share(activity, arrayOf(ShareContent(SocialPlatform.VK, "hi")))
        RalsalioGameKit.getSdkChannelInfo()
        assertEquals(listOf(
            "current_language {currentLanguage=en}",
            "fetch_product_catalog {productIds=[a, b]}",
            "share {vk=ShareContent(platform=VK, text=hi, link=null, image=null)}",
            "get_sdk_channel_info"
        ), events())
    }

    @Test
    fun anOrderReachingTheLevelLogsAnEvent() {
        signedIn(isSandbox = true)
        RalsalioGameKit.setupCloudGame(RuntimeEnvironment.getApplication()) {}
        idleUntil { CloudGame.microDeviceInfo != null }
        CloudMsgManager.getInstance().payPurchases = true
        // With the level at 5.0 the gem_100 purchase does not reach it, and the gem_1200 purchase
        // at 9.99 does, so exactly one event is logged, carrying that product and price.
        RalsalioGameKit.purchasedReachedLevelMoney = 5.0
        RalsalioGameKit.purchase("gem_100", null).await()
        RalsalioGameKit.purchase("gem_1200", null).await()
        assertEquals(listOf("purchased_reached_level_money {productId=gem_1200, payPrice=9.99}"),
            events().filter { it.startsWith("purchased") })
    }
}
