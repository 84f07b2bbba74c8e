/*
 * Serializes by constant name, so the server sends NORMAL or RSS.
 */
package com.ralsalio.gamekit.payment.entities

import kotlinx.serialization.Serializable

/** NORMAL packages are consumed after delivery; RSS packages are subscriptions. */
@Serializable
enum class PackageType {
    NORMAL,
    RSS
}
