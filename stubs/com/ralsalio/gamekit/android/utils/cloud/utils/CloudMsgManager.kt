// STAND-IN (see README): replaces what cannot be had here; not the real service.
package com.ralsalio.gamekit.android.utils.cloud.utils

import android.app.Application
import android.os.Build
import com.ralsalio.gamekit.android.utils.cloud.message.MessageAction
import com.ralsalio.gamekit.android.utils.cloud.message.MessageState
import com.ralsalio.gamekit.android.utils.cloud.message.SendMessage
import com.ralsalio.gamekit.entities.JSON
import com.ralsalio.gamekit.stubs.GameKitServer
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * STAND-IN for the cloud client's message channel: the client runs on the player's own device
 * and can't be had here. init connects at once; each SendMessage is answered from another thread
 * as {"d": {id, action, receive, status}}. The store's catalog is the "store" list of the server
 * stand-in's data file. A purchase is answered unpaid (cancelled) unless a test's own call sets
 * [payPurchases].
 */
class CloudMsgManager private constructor() {
    interface ICallback {
        fun onConnected()
        fun onDisconnected()
        fun onMessageReceived(msg: String?)
    }

    /** Whether the player pays for purchases; only a test's own call sets it. */
    @Volatile
    var payPurchases = false

    private var callback: ICallback? = null
    private val deviceId = UUID.randomUUID().toString()
    private val accounts = mutableMapOf<String, String>() // action -> the device's account id
    private val purchases = mutableMapOf<String, String>() // purchase token -> product id

    fun setCallback(callback: ICallback) {
        this.callback = callback
    }

    fun init(application: Application) {
        thread(isDaemon = true) { callback?.onConnected() }
    }

    fun sendMsg(msg: String) {
        thread(isDaemon = true) { callback?.onMessageReceived(answer(msg)) }
    }

    @Synchronized
    private fun answer(msg: String): String {
        val request = JSON.stableJSON.decodeFromString(SendMessage.serializer(), msg)
        val data = request.data.jsonObject
        var state = MessageState.SUCCESS
        var text = "ok"
        val receive: JsonElement = when (MessageAction.entries.find { it.actionName == request.actionName }) {
            MessageAction.GET_MICRO_DEVICE_INFO -> buildJsonObject {
                put("device_id", deviceId)
                put("model", Build.MODEL)
                put("os_version", Build.VERSION.RELEASE)
            }
            MessageAction.GOOGLE_PAY_GET_PRODUCTS_INFO -> {
                val ids = data.getValue("products").jsonArray.map { it.jsonObject.getValue("product_id").jsonPrimitive.content }
                val catalog = GameKitServer.data.getValue("store").jsonArray
                buildJsonObject { put("products", JsonArray(catalog.filter { it.jsonObject.getValue("product_id").jsonPrimitive.content in ids })) }
            }
            MessageAction.GOOGLE_PAY -> if (!payPurchases) {
                state = MessageState.CANCEL
                text = "the player did not pay"
                JsonObject(emptyMap())
            } else {
                val token = UUID.randomUUID().toString()
                purchases[token] = data.getValue("product_id").jsonPrimitive.content
                val original = data.toString()
                buildJsonObject {
                    put("status", 1)
                    put("order_id", "GPA.${UUID.randomUUID()}")
                    put("old_order", false)
                    put("token", token)
                    // The signature is a keyless Base64 SHA-256 digest of the request's data, and
                    // original_json is that request data, whereas Google Play returns a purchase
                    // record signed with the app's RSA key, so a check against the app's public
                    // key fails here.
                    put("signature", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(original.toByteArray())))
                    put("is_acknowledged", false)
                    put("purchase_time", System.currentTimeMillis().toString())
                    put("original_json", original)
                }
            }
            MessageAction.GOOGLE_PAY_CONSUME, MessageAction.GOOGLE_PAY_ACKNOWLEDGE -> {
                val consume = request.actionName == MessageAction.GOOGLE_PAY_CONSUME.actionName
                val token = data.getValue("token").jsonPrimitive.content
                val known = if (consume) purchases.remove(token) != null else token in purchases
                if (!known) {
                    state = MessageState.FAILED
                    text = "unknown purchase token"
                }
                buildJsonObject {
                    put("debug_message", text)
                    if (consume) put("response_code", if (known) "0" else "8") else put("response_code", if (known) 0 else 8)
                }
            }
            MessageAction.GOOGLE_LOGIN -> buildJsonObject {
                val id = accounts.getOrPut(request.actionName) { UUID.randomUUID().toString() }
                put("id", id)
                put("email", "$id@device.invalid")
                // The id_token is a random UUID, not a signed JWT as Google Sign-In returns, so it
                // cannot be verified with Google.
                put("id_token", UUID.randomUUID().toString())
            }
            MessageAction.FACEBOOK_LOGIN -> buildJsonObject {
                put("id", accounts.getOrPut(request.actionName) { UUID.randomUUID().toString() })
                put("name", "Player")
                put("token", UUID.randomUUID().toString())
            }
            MessageAction.GOOGLE_PAY_FINISH, MessageAction.FACEBOOK_SHARE,
            MessageAction.SHOW_GOOGLE_PLAY_APP_DETAIL, MessageAction.SHOW_GOOGLE_PLAY_APP_REVIEW -> JsonObject(emptyMap())
            null -> {
                state = MessageState.FAILED
                text = "unknown action ${request.actionName}"
                JsonObject(emptyMap())
            }
        }
        return buildJsonObject {
            put("d", buildJsonObject {
                put("id", request.id)
                put("action", request.actionName)
                put("receive", receive)
                put("status", buildJsonObject { put("code", state.code); put("msg", text) })
            })
        }.toString()
    }

    companion object {
        private val instance = CloudMsgManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
