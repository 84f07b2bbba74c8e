/*
 * Serializable purchase record whose eight required fields map to snake_case JSON keys; toString
 * renders the whole record as JSON instead of the data-class default.
 */
package com.ralsalio.gamekit.android.utils.cloud.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class GooglePayResult(
    val status: Int,
    @SerialName("order_id") val orderId: String,
    @SerialName("old_order") val oldOrder: Boolean,
    val token: String,
    val signature: String,
    @SerialName("is_acknowledged") val isAcknowledged: Boolean,
    @SerialName("purchase_time") val purchaseTime: String,
    @SerialName("original_json") val originalJson: String
) {
    override fun toString(): String {
        // Builds a new Json configuration on each call; ignoreUnknownKeys and coerceInputValues
        // only affect decoding, and because no property has a default, every field is written
        // either way.
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            coerceInputValues = true
        }
        return json.encodeToString(serializer(), this)
    }
}
