package com.ralsalio.gamekit.payment.entities

import kotlinx.serialization.Serializable

/** The server's payment packages. */
@Serializable
data class PackageSet(
    val packages: List<PaymentPackage>
)
