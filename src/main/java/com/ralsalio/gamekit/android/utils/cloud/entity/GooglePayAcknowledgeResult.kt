/*
 * Carries an acknowledge result's debug message and integer response code, mapped to snake_case
 * serialized keys; as a plain class, it has no generated equals or copy.
 */
package com.ralsalio.gamekit.android.utils.cloud.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class GooglePayAcknowledgeResult(
    @SerialName("debug_message")
    val debugMessage: String,
    @SerialName("response_code")
    val responseCode: Int
)
