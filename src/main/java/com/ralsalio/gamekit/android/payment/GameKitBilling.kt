/*
 * Defines what a store must provide for GameKitBridge.purchase: the payment, consuming or
 * acknowledging it, finishing, and the product catalog, plus hooks for each step and for a failed
 * step. The protected verifyOrder and checkDelivery show a retry dialog whose answer settles a
 * promise, so a subclass can use them in promoteUserInteraction.
 */
package com.ralsalio.gamekit.android.payment

import android.app.AlertDialog
import com.ralsalio.gamekit.R
import com.ralsalio.gamekit.android.utils.ActivityUtil
import com.ralsalio.gamekit.android.utils.LanguageUtil
import com.ralsalio.gamekit.entities.StoreProductInfo
import com.ralsalio.gamekit.payment.entities.PayOrder
import com.ralsalio.gamekit.payment.entities.PaymentEvent
import com.ralsalio.gamekit.payment.exceptions.OperationCancelReason
import com.ralsalio.gamekit.payment.exceptions.UnknownReason
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface

/**
 * A store's side of a purchase, as GameKitBridge.purchase runs it.
 */
abstract class GameKitBilling {
    /** Takes the payment for the order and fills in its channel fields. */
    abstract fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder>

    /**
     * Used for every package type except RSS, which goes to acknowledgeChannelOrder.
     */
    abstract fun consumeChannelOrder(order: PayOrder): PromiseInterface<Unit>

    abstract fun acknowledgeChannelOrder(order: PayOrder): PromiseInterface<Unit>

    /**
     * GameKitBridge.purchase calls it only after every step of the purchase has succeeded.
     */
    abstract fun finishChannelPurchase()

    abstract fun getAppStoreProductInfo(productIdList: List<String>): PromiseInterface<List<StoreProductInfo>>

    /** Hears each step of a purchase. */
    abstract fun onProcessEvent(event: PaymentEvent, order: PayOrder)

    /** Asks the player what to do after [reason]; resolving tries the failed step again. */
    abstract fun promoteUserInteraction(reason: Throwable, order: PayOrder): PromiseInterface<Unit>

    abstract fun showAppDetail()

    abstract fun showAppReview(inApp: Boolean)

    /** Asks the player whether to verify the order again: retry resolves [p], cancel rejects it. */
    protected fun verifyOrder(p: Promise<Unit>) = askRetry(R.string.gamekit_verify_order_fail, p)

    /** Asks the player whether to check the delivery again: retry resolves [p], cancel rejects it. */
    protected fun checkDelivery(p: Promise<Unit>) = askRetry(R.string.gamekit_check_delivery_fail, p)

    private fun askRetry(message: Int, p: Promise<Unit>) {
        // With no activity in front it rejects with UnknownReason at once instead of showing
        // anything.
        val activity = ActivityUtil.getCurrentActivity() ?: return p.reject(UnknownReason("current activity is null"))
        val texts = LanguageUtil.attachBaseContext(activity)
        // Not cancelable, so only the two buttons settle the promise; cancel rejects with
        // OperationCancelReason carrying the same localized message.
        AlertDialog.Builder(activity)
            .setMessage(texts.getString(message))
            .setCancelable(false)
            .setPositiveButton(texts.getString(R.string.retry)) { _, _ -> p.resolve(Unit) }
            .setNegativeButton(texts.getString(R.string.cancel)) { _, _ -> p.reject(OperationCancelReason(texts.getString(message))) }
            .show()
    }
}
