/*
 * Models an incoming message decoded with kotlinx.serialization, carrying a status code and text.
 */
package com.ralsalio.gamekit.android.utils.cloud.message

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ReceiveMessage(
    val id: Int, val action: String, val receive: JsonElement, val status: Status
) {
    @Serializable
    data class Status(val code: Int, val msg: String)
}
