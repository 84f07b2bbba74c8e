/*
 * Serializable pair of debug message and response code, both strings, read from snake_case JSON
 * keys.
 */
package com.ralsalio.gamekit.android.utils.cloud.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GooglePayConsumeResult(
    @SerialName("debug_message") val debugMessage: String,
    @SerialName("response_code") val responseCode: String,
)
