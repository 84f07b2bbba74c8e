package com.ralsalio.gamekit.android.utils.cloud.message

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A request to the cloud client; its reply (ReceiveMessage) carries the same id and action.
 */
@Serializable
data class SendMessage(
    val id: Int,
    val actionName: String,
    val data: JsonElement
)
