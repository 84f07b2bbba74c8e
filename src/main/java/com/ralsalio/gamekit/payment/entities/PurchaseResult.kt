package com.ralsalio.gamekit.payment.entities

/** A delivered purchase. */
data class PurchaseResult(
    val orderId: String,
    val productId: String,
    val channelOrderId: String,
    val extensionParam: String?
)
