/*
 * Checks the cloud-game bridge under Robolectric. Setup must report device info exactly once, and
 * requests to the client must settle from its replies or wait for a connection. Failures must
 * reject. The top-level helpers are shared with other test classes: cloudReady brings CloudGame to
 * the state where microDeviceInfo is set, and payOrder builds a fixed order. Tests change the
 * singletons CloudGame, MessageManager and CloudMsgManager directly, so most start from
 * cloudReady, and a changed isCloudGame flag is put back in a finally block.
 */
package com.ralsalio.gamekit

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.ralsalio.gamekit.android.RalsalioGameKit
import com.ralsalio.gamekit.android.utils.cloud.CloudGame
import com.ralsalio.gamekit.android.utils.cloud.entity.MicroDeviceInfo
import com.ralsalio.gamekit.android.utils.cloud.message.MessageManager
import com.ralsalio.gamekit.android.utils.cloud.message.MessageAction
import com.ralsalio.gamekit.android.utils.cloud.utils.CloudMsgManager
import com.ralsalio.gamekit.payment.entities.*
import com.ralsalio.gamekit.payment.exceptions.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * Starts cloud-game setup with a no-op callback, waits on the main looper until microDeviceInfo is
 * filled, and returns it so callers can compare it with what later callbacks receive; StoreTest
 * also uses it as its starting state.
 */
internal fun cloudReady(): MicroDeviceInfo {
    RalsalioGameKit.setupCloudGame(RuntimeEnvironment.getApplication()) {}
    idleUntil { CloudGame.microDeviceInfo != null }
    return CloudGame.microDeviceInfo!!
}

/**
 * Builds order O1 for gem_100 at 0.99 USD; only the package type varies, so StoreTest can pass
 * PackageType.RSS to a consume call.
 */
internal fun payOrder(type: PackageType = PackageType.NORMAL) =
    PayOrder("O1", "gem_100", PaymentPackage("gem_100", type, 0.99, "USD"))

@RunWith(RobolectricTestRunner::class)
class CloudGameTest {
    @Test
    fun setupCallsBackOnceWithDeviceInfo() {
        // Clearing the stored info first means the final assertion can only pass if this setup
        // fills it again.
        CloudGame.microDeviceInfo = null
        val infos = mutableListOf<MicroDeviceInfo>()
        RalsalioGameKit.setupCloudGame(RuntimeEnvironment.getApplication()) { infos += it }
        idleUntil { infos.isNotEmpty() }
        // The sleep and the extra idle give any second delivery time to reach the main looper, so
        // the exact one-element list comparison below would catch a duplicate callback.
        Thread.sleep(200)
        idleUntil { true }
        assertEquals(listOf(CloudGame.microDeviceInfo!!), infos)
    }

    @Test
    fun deviceInfoIsAskedAgainAfterTheClientRejectsIt() {
        cloudReady()
        // Clearing the info after setup means the test passes only if a new device-info request is
        // sent and answered.
        CloudGame.microDeviceInfo = null
        // Wraps the existing callback: the original still runs, then a posted task rejects every
        // pending GET_MICRO_DEVICE_INFO message, as if the client refused the first request.
        val connected = MessageManager.connectedCallback!!
        MessageManager.connectedCallback = {
            connected()
            Handler(Looper.getMainLooper()).post {
                // Posting to the main looper lets the request sent by connected() be registered in
                // messages before it is rejected.
                MessageManager.messages.filterKeys { it.actionName == MessageAction.GET_MICRO_DEVICE_INFO.actionName }
                    .values.forEach { it.reject(Throwable("rejected")) }
            }
        }
        // Runs the wrapper; the info can only reappear if CloudGame asks again after the
        // rejection.
        MessageManager.onConnected()
        idleUntil { CloudGame.microDeviceInfo != null }
    }

    @Test
    fun runCloudGamePreparedRunsNowOrWhenPrepared() {
        val info = cloudReady()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var got: MicroDeviceInfo? = null
        // With info already present the callback runs synchronously, so got is set before the
        // assertion.
        RalsalioGameKit.runCloudGamePrepared(activity) { got = it }
        assertEquals(info, got)
        CloudGame.microDeviceInfo = null
        got = null
        RalsalioGameKit.runCloudGamePrepared(activity) { got = it }
        // Without info the callback is deferred: after idling it still has not run.
        idleUntil { true }
        assertNull(got)
        // Reconnecting lets the info arrive; the deferred callback then gets the same info, and
        // the dialog shown while waiting must be dismissed.
        MessageManager.onConnected()
        idleUntil { got != null }
        assertEquals(info, got)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun requestsSettleFromClientReplies() {
        cloudReady()
        assertEquals("gem_100", CloudGame.getGoogleProductsInfo(listOf("gem_100")).await().products.single().productId)
        // Makes the client simulation complete purchases, so the paid order reports status 1.
        CloudMsgManager.getInstance().payPurchases = true
        val paid = CloudGame.googlePurchase("gem_100", payOrder()).await()
        assertEquals(1, paid.status)
        // Acknowledge reports responseCode as the number 0 but consume reports the string "0",
        // hence the two differently typed assertions.
        assertEquals(0, CloudGame.googlePayAcknowledge(paid.token).await().responseCode)
        assertEquals("0", CloudGame.googlePayConsume(paid.token).await().responseCode)
        assertTrue(CloudGame.googleLogin().await().idToken.isNotEmpty())
        assertTrue(CloudGame.facebookLogin().await().token.isNotEmpty())
        // The remaining calls resolve to a Boolean, and each must be true.
        for (done in listOf(CloudGame.googlePayFinish(), CloudGame.shareToFacebook("u", null),
                CloudGame.showGooglePlayAppDetail(), CloudGame.showGooglePlayAppReview())) assertTrue(done.await())
    }

    @Test
    fun requestWhileNotConnectedWaitsForConnection() {
        cloudReady()
        // With the connection marked down the request is held in preMessages instead of being
        // sent; exactly one entry is expected.
        MessageManager.isConnected = false
        val login = CloudGame.googleLogin()
        assertEquals(1, MessageManager.preMessages.size)
        // onConnected must send the held request, so the login settles and preMessages ends empty.
        MessageManager.onConnected()
        assertTrue(login.await().id.isNotEmpty())
        assertTrue(MessageManager.preMessages.isEmpty())
    }

    @Test
    fun failedRequestsReject() {
        cloudReady()
        // With payPurchases off the client cancels, which surfaces as OperationCancelReason; an
        // unknown token surfaces as UnknownReason.
        CloudMsgManager.getInstance().payPurchases = false
        assertTrue(CloudGame.googlePurchase("gem_100", payOrder()).awaitFailure() is OperationCancelReason)
        assertTrue(CloudGame.googlePayConsume("unknown").awaitFailure() is UnknownReason)
        // Sharing with neither content nor link must reject, whatever the reason type.
        CloudGame.shareToFacebook(null, null).awaitFailure()
        // Non-JSON text and JSON without the expected message shape must not throw; the idle
        // afterwards runs anything they posted.
        MessageManager.onMessageReceived("not json")
        MessageManager.onMessageReceived("""{"d": 1}""")
        idleUntil { true }
        // Outside cloud game, calls throw at once with this message; the finally puts the flag
        // back because CloudGame is shared by every later test.
        CloudGame.isCloudGame = false
        try {
            assertEquals("not in cloud game", runCatching { CloudGame.googleLogin() }.exceptionOrNull()?.message)
        } finally {
            CloudGame.isCloudGame = true
        }
    }
}
