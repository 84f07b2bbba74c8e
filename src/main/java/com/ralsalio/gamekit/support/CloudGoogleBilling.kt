/*
 * Adapts the GameKit billing hooks to CloudGame's Google Play calls. Each promise-returning method
 * creates its own Promise, starts the matching CloudGame request, logs the outcome, and resolves
 * or rejects that promise from the callbacks, so callers only see the promise built here. A
 * purchase copies the store's reply onto the PayOrder. The later consume and acknowledge steps
 * then read the channelToken stored there. The fire-and-forget calls only log what happens.
 */
package com.ralsalio.gamekit.support

import com.ralsalio.gamekit.android.payment.GameKitBilling
import com.ralsalio.gamekit.android.utils.cloud.CloudGame
import com.ralsalio.gamekit.entities.StoreProductInfo
import com.ralsalio.gamekit.logging.mdebug
import com.ralsalio.gamekit.payment.entities.PackageType
import com.ralsalio.gamekit.payment.entities.PayOrder
import com.ralsalio.gamekit.payment.entities.PaymentEvent
import com.ralsalio.gamekit.payment.entities.PurchaseStatus
import com.ralsalio.gamekit.payment.exceptions.CheckDeliveryResultFailReason
import com.ralsalio.gamekit.payment.exceptions.VerifyOrderFailReason
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface

class CloudGoogleBilling : GameKitBilling() {

    /**
     * Log prefix; this::class is the runtime class, so a subclass logs under its own simple name.
     */
    private val tag = this::class.simpleName
    /**
     * 发起渠道支付
     */
    override fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder> {
        // Resolved with the same order instance once it has been filled from the store reply, or
        // rejected with the store error as received.
        val result = Promise<PayOrder>()

        CloudGame.googlePurchase(order.productId, order)
            .then { _, it ->
                mdebug("$tag: startStorePurchase success: $it")
                // Status codes map as 0 failed, 1 purchased and 2 pending; any other value, for
                // example 3 or -1, becomes cancelled.
                order.channelPurchaseStatus = when (it.status) {
                    0 -> PurchaseStatus.FAILED
                    1 -> PurchaseStatus.PURCHASED
                    2 -> PurchaseStatus.PENDING
                    else -> PurchaseStatus.CANCELLED
                }
                // These channel fields, channelToken above all, are what consumeChannelOrder and
                // acknowledgeChannelOrder read later, so they are set before the order is
                // resolved.
                order.channelOrderId = it.orderId
                order.channelIsOldOrder = it.oldOrder
                order.channelToken = it.token
                order.channelSignature = it.signature
                order.channelIsAcknowledged = it.isAcknowledged
                order.channelPurchaseTime = it.purchaseTime
                order.originalJson = it.originalJson
                result.resolve(order)
            }
            .otherwise { _, it ->
                mdebug("$tag: startStorePurchase error: $it")
                result.reject(it)
            }

        return result
    }

    /**
     * 消耗渠道支付记录
     */
    override fun consumeChannelOrder(order: PayOrder): PromiseInterface<Unit> {
        val result = Promise<Unit>()

        // RSS 类型订单无需消耗凭证，跳过消耗操作
        if (order.paymentPackage.type == PackageType.RSS) {
            result.resolve(Unit)
            return result
        }

        // Uses the channelToken written by startStorePurchase; the returned promise settles only
        // through these callbacks.
        CloudGame.googlePayConsume(order.channelToken)
            .then { _, it ->
                mdebug("$tag: consumeChannelOrder success: $it")
                result.resolve(Unit)
            }
            .otherwise { _, it ->
                mdebug("$tag: consumeChannelOrder error: $it")
                result.reject(it)
            }

        return result
    }

    /**
     * 确认渠道支付记录
     */
    override fun acknowledgeChannelOrder(order: PayOrder): PromiseInterface<Unit> {
        val result = Promise<Unit>()
        // Acknowledges with the same token instead of consuming it; unlike consumeChannelOrder,
        // there is no RSS shortcut here.
        CloudGame.googlePayAcknowledge(order.channelToken)
            .then { _, it ->
                mdebug("$tag: acknowledgeChannelOrder success: $it")
                result.resolve(Unit)
            }
            .otherwise { _, it ->
                mdebug("$tag: acknowledgeChannelOrder error: $it")
                result.reject(it)
            }

        return result
    }

    /**
     * 完成渠道支付
     */
    override fun finishChannelPurchase() {
        // Fire-and-forget: success is ignored and failure is only logged, so the caller gets no
        // outcome.
        CloudGame.googlePayFinish().otherwise { _, it ->
            mdebug("$tag: finishChannelPurchase error: $it")
        }
    }

    /**
     * 获取 Google Play 商品信息
     */
    override fun getAppStoreProductInfo(productIdList: List<String>): PromiseInterface<List<StoreProductInfo>> {
        val result = Promise<List<StoreProductInfo>>()

        // Each store entry is reduced to id, price and title, in the order the store returned
        // them; an empty store list resolves to an empty list.
        CloudGame.getGoogleProductsInfo(productIdList).then { _, it ->
            mdebug("$tag: getAppStoreProductInfo success: $it")
            result.resolve(it.products.map { p ->
                StoreProductInfo(
                    p.productId,
                    p.price,
                    p.title
                )
            })
        }.otherwise { _, it ->
            mdebug("$tag: getAppStoreProductInfo error: $it")
            result.reject(it)
        }

        return result
    }

    /**
     * Only logs the event name and order id; no order state changes here.
     */
    override fun onProcessEvent(event: PaymentEvent, order: PayOrder) {
        mdebug("$tag -> onProcessEvent() -> ${event.name} -> ${order.orderId}")
    }

    /**
     * Chooses the recovery step by failure type. A verification failure hands the returned promise
     * to verifyOrder, and a delivery-check failure hands it to checkDelivery. Anything else
     * resolves it at once through showLoading, and the promise settles when the chosen step
     * settles it.
     */
    override fun promoteUserInteraction(reason: Throwable, order: PayOrder): PromiseInterface<Unit> {
        mdebug("$tag -> promoteUserInteraction() -> ${order.orderId}")
        val p = Promise<Unit>()
        when (reason) {
            is VerifyOrderFailReason -> {
                verifyOrder(p)
            }
            is CheckDeliveryResultFailReason -> {
                checkDelivery(p)
            }
            else -> {
                showLoading(p)
            }
        }
        return p
    }

    /**
     * Resolves right after logging, so any other failure reason completes the interaction step
     * immediately.
     */
    private fun showLoading(p: Promise<Unit>) {
        mdebug("$tag -> showLoading() ")
        p.resolve(Unit)
    }

    /**
     * 展示应用详情
     */
    override fun showAppDetail(){
        // Both outcomes are only logged.
        CloudGame.showGooglePlayAppDetail().otherwise { _, it ->
            mdebug("$tag: showAppDetail error: $it")
        }.then { _, _ ->
            mdebug("$tag: showAppDetail success")
        }
    }

    /**
     * 展示应用评价
     * @param inApp 是否调用应用内评价
     */
    override fun showAppReview(inApp: Boolean) {
        CloudGame.showGooglePlayAppReview().otherwise { _, it ->
            mdebug("$tag: showAppReview error: $it")
        }.then { _, _ ->
            mdebug("$tag: showAppReview success")
        }
    }
}
