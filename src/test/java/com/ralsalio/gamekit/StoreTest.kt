/*
 * Covers the store flow: payment packages from the server, the product catalog through cloud
 * billing, purchases and their event logs, retry dialogs after failed verification, store status
 * mapping and interaction prompts. Purchases pass through CloudGame's message bridge, so most
 * tests start with cloudReady and set CloudMsgManager.payPurchases to choose whether the client
 * pays or cancels. Several tests drive MessageManager by hand, turning isConnected off so requests
 * stay in preMessages where they can be read or answered.
 */
package com.ralsalio.gamekit

import android.app.AlertDialog
import com.ralsalio.gamekit.android.RalsalioGameKit
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.android.utils.cloud.message.MessageManager
import com.ralsalio.gamekit.android.utils.cloud.utils.CloudMsgManager
import com.ralsalio.gamekit.entities.StoreProductInfo
import com.ralsalio.gamekit.payment.entities.*
import com.ralsalio.gamekit.payment.entities.PurchaseStatus.*
import com.ralsalio.gamekit.payment.exceptions.*
import com.ralsalio.gamekit.stubs.GameKitServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * Messages logged under the GameKit tag; the purchase test turns debug on before reading them.
     */
    private fun logs() = ShadowLog.getLogsForTag("GameKit").map { it.msg }

    /**
     * Waits for an alert dialog to show, presses the given button and returns the dialog's message
     * so the caller can check which prompt appeared.
     */
    private fun answer(button: Int): String {
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog().apply { getButton(button).performClick() }
        return shadowOf(dialog).message.toString()
    }

    @Test
    fun paymentPackagesAndCatalog() {
        initSdk()
        val packages = RalsalioGameKit.getPaymentPackages().await().packages
        // The stub server returns the packages in this order.
        assertEquals(listOf("gem_100", "gem_1200", "rss_month"), packages.map { it.productId })
        cloudReady()
        // An unknown id such as none is dropped rather than failing the request, so only gem_100
        // comes back.
        assertEquals(listOf(StoreProductInfo("gem_100", "$0.99", "100 Gems")),
            RalsalioGameKit.fetchProductCatalog(listOf("gem_100", "none")).await())
        // Without a billing bridge the catalog request rejects.
        GameKitBridge.billing = null
        RalsalioGameKit.fetchProductCatalog(listOf("gem_100")).awaitFailure()
    }

    @Test
    fun purchase() {
        RalsalioGameKit.setDebug(true)
        cloudReady()
        signedIn()
        CloudMsgManager.getInstance().payPurchases = false
        // A cancelled store purchase surfaces as OperationCancelReason.
        assertTrue(RalsalioGameKit.purchase("gem_100", "x").awaitFailure() is OperationCancelReason)
        CloudMsgManager.getInstance().payPurchases = true
        // Clearing here leaves only the successful purchase's log lines to compare.
        ShadowLog.clear()
        val result = RalsalioGameKit.purchase("gem_100", "x").await()
        assertEquals(listOf("gem_100", "x"), listOf(result.productId, result.extensionParam))
        // Every PaymentEvent must be logged in declaration order, each as the event name, an arrow
        // and the order id after the onProcessEvent() prefix.
        assertEquals(PaymentEvent.entries.map { "$it -> ${result.orderId}" },
            logs().filter { "onProcessEvent" in it }.map { it.substringAfter("onProcessEvent() -> ") })
        // Buying rss_month must log a successful channel acknowledgement.
        RalsalioGameKit.purchase("rss_month", null).await()
        assertTrue(logs().any { "acknowledgeChannelOrder success" in it })
    }

    @Test
    fun verifyFailureAsksToRetry() {
        cloudReady()
        signedIn()
        CloudMsgManager.getInstance().payPurchases = true
        // The stub fails the next payment/verify call; the positive answer retries and the
        // purchase completes, and on the second run the negative answer cancels it.
        GameKitServer.failNext += "payment/verify"
        val retried = RalsalioGameKit.purchase("gem_100", null)
        assertEquals("The purchase could not be verified yet.", answer(AlertDialog.BUTTON_POSITIVE))
        assertEquals("gem_100", retried.await().productId)
        GameKitServer.failNext += "payment/verify"
        val cancelled = RalsalioGameKit.purchase("gem_100", null)
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(cancelled.awaitFailure() is OperationCancelReason)
    }

    @Test
    fun appReviewAndDetailGoThroughStore() {
        cloudReady()
        MessageManager.isConnected = false
        RalsalioGameKit.showAppReview(true)
        RalsalioGameKit.showAppDetail()
        // Both calls are held as messages to the client, and their action names show the order and
        // the store target.
        val actions = MessageManager.preMessages.keys.map { it.actionName }
        // Emptying the queue and restoring the flag leaves nothing for a later onConnected to
        // send.
        MessageManager.preMessages.clear()
        MessageManager.isConnected = true
        assertEquals(listOf("show_google_play_app_review", "show_google_play_app_detail"), actions)
    }

    @Test
    fun purchaseStatusFromStoreStatus() {
        cloudReady()
        // Store status 0 maps to FAILED, 1 to PURCHASED, 2 to PENDING and 9 to CANCELLED.
        for ((status, expected) in listOf(0 to FAILED, 1 to PURCHASED, 2 to PENDING, 9 to CANCELLED)) {
            MessageManager.isConnected = false
            val order = payOrder()
            // With the connection down the purchase request stays in preMessages; moving it into
            // messages registers it as sent, so the hand-written reply below is matched to it by
            // id.
            val purchased = GameKitBridge.billing!!.startStorePurchase(order)
            val message = MessageManager.preMessages.keys.single()
            MessageManager.messages += MessageManager.preMessages
            MessageManager.preMessages.clear()
            MessageManager.isConnected = true
            val receive = """{"status":$status,"order_id":"G$status","old_order":false,"token":"t","signature":"s","is_acknowledged":false,"purchase_time":"1","original_json":"{}"}"""
            // The reply envelope wraps the message id, the action, the store receipt and status
            // code 0.
            MessageManager.onMessageReceived("""{"d":{"id":${message.id},"action":"google_pay","receive":$receive,"status":{"code":0,"msg":"ok"}}}""")
            // The promise resolves with the same order object, updated with the mapped status and
            // the store's order id, for example G2 for status 2.
            assertSame(order, purchased.await())
            assertEquals(expected to "G$status", order.channelPurchaseStatus to order.channelOrderId)
        }
    }

    @Test
    fun billingRules() {
        initSdk()
        cloudReady()
        val billing = GameKitBridge.billing!!
        // Consuming an RSS order must resolve.
        billing.consumeChannelOrder(payOrder(PackageType.RSS)).await()
        // A failed delivery check shows this prompt, and the negative answer rejects with a cancel
        // reason.
        val delivery = billing.promoteUserInteraction(CheckDeliveryResultFailReason(), payOrder())
        assertEquals("The purchased item has not been delivered yet.", answer(AlertDialog.BUTTON_NEGATIVE))
        assertTrue(delivery.awaitFailure() is OperationCancelReason)
        var resolved = false
        // Any other error resolves synchronously, as resolved is already true on the next line.
        billing.promoteUserInteraction(Throwable(), payOrder()).then { resolved = true }
        assertTrue(resolved)
    }
}
