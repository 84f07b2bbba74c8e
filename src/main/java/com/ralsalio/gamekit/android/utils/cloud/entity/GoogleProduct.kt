/*
 * Holds one serializable product entry, reading its identifier from the JSON key product_id, not
 * productId.
 */
package com.ralsalio.gamekit.android.utils.cloud.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoogleProduct(
    @SerialName("product_id")
    val productId: String,
    val price: String,
    val title: String,
)
