/*
 * Purchase steps in order, from order creation to the delivery check.
 */
package com.ralsalio.gamekit.payment.entities

/** The steps of a purchase, in order, as GameKitBilling.onProcessEvent hears them. */
enum class PaymentEvent {
    ORDER_CREATED,
    STORE_PURCHASED,
    ORDER_VERIFIED,
    ORDER_CONSUMED,
    DELIVERY_CHECKED
}
