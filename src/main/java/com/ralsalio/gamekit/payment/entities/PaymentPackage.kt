package com.ralsalio.gamekit.payment.entities

import kotlinx.serialization.Serializable

/** A payment package the server sells, with the price it charges. */
@Serializable
data class PaymentPackage(
    val productId: String,
    val type: PackageType,
    val payPrice: Double,
    val payCurrency: String
)
