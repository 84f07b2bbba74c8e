/*
 * Store outcome; a fresh PayOrder holds PENDING until it is set.
 */
package com.ralsalio.gamekit.payment.entities

/** The store's answer to a purchase. */
enum class PurchaseStatus {
    FAILED,
    PURCHASED,
    PENDING,
    CANCELLED
}
