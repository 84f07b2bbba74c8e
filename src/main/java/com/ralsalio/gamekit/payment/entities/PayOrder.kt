/*
 * Server order for one purchase. Only orderId, productId and paymentPackage travel in JSON. The
 * channel fields are @Transient, so after decoding they hold their defaults (PENDING, empty
 * strings, false) until the store purchase sets them in place.
 */
package com.ralsalio.gamekit.payment.entities

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * An order the server made for a purchase. The channel fields are filled by the store's purchase
 * (GameKitBilling.startStorePurchase).
 */
@Serializable
data class PayOrder(
    val orderId: String,
    val productId: String,
    val paymentPackage: PaymentPackage
) {
    @Transient var channelPurchaseStatus: PurchaseStatus = PurchaseStatus.PENDING
    @Transient var channelOrderId: String = ""
    @Transient var channelIsOldOrder: Boolean = false
    @Transient var channelToken: String = ""
    @Transient var channelSignature: String = ""
    @Transient var channelIsAcknowledged: Boolean = false
    @Transient var channelPurchaseTime: String = ""
    @Transient var originalJson: String = ""
}
