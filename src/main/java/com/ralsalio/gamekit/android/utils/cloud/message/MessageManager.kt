/*
 * Carries requests to the cloud client and matches its replies. send encodes params to a JSON
 * element, wraps it in a SendMessage with a fresh id and keeps the promise in messages, or in
 * preMessages while not connected. onConnected sends the queued messages and moves them into
 * messages. onMessageReceived finds a reply's request by id and action name and settles it by
 * status code, while onDisconnected rejects every pending promise.
 */
package com.ralsalio.gamekit.android.utils.cloud.message

import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import com.ralsalio.gamekit.android.utils.cloud.utils.CloudMsgManager
import com.ralsalio.gamekit.entities.JSON
import com.ralsalio.gamekit.logging.mdebug
import com.ralsalio.gamekit.payment.exceptions.OperationCancelReason
import com.ralsalio.gamekit.payment.exceptions.UnknownReason
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * All connection and receive callbacks post to the main looper, so the flag, maps and promise
 * settling are updated there.
 */
internal object MessageManager : CloudMsgManager.ICallback {
    private val tag = MessageManager::class.simpleName
    private var msgId: Int = 0
    /**
     * Ids count up from 0, and a reply is matched by both id and action name.
     */
    fun generateMsgId(): Int {
        // Returns the current value and then increments it, so the first id is 0 and the next is
        // 1.
        return msgId++
    }

    /**
     * Read by send to choose between sending at once and queueing.
     */
    var isConnected = false
    /**
     * Runs on the main thread after each connect, once the queued messages are sent.
     */
    var connectedCallback: (() -> Unit)? = null

    private val mainThreadHandler = Handler(Looper.getMainLooper())

    /**
     * Promises waiting for a reply; an entry leaves when its reply arrives or on disconnect.
     */
    var messages: MutableMap<SendMessage, Promise<JsonElement>> = mutableMapOf()
    /**
     * Messages queued while not connected; onConnected sends them and clears the queue.
     */
    var preMessages: MutableMap<SendMessage, Promise<JsonElement>> = mutableMapOf()

    /**
     * If sendMsg throws RemoteException, the promise is never stored and the exception reaches the
     * caller. Because send is inline with a reified T, the serializer for the params type is found
     * at each call site.
     */
    @Throws(RemoteException::class)
    inline fun <reified T> send(action: MessageAction, params: T): PromiseInterface<JsonElement> {
        val promise = Promise<JsonElement>()
        // Null params are sent as an empty JSON object, {}.
        val data = if (params != null) {
            JSON.stableJSON.encodeToJsonElement(params)
        } else {
            JSON.stableJSON.encodeToJsonElement(
                MapSerializer(String.serializer(), String.serializer()),
                mapOf()
            )
        }
        val msg = SendMessage(generateMsgId(), action.actionName, data)
        // When send runs on the main thread, the entry is stored before any reply is handled,
        // because replies are handled in a later main-looper post.
        if (isConnected) {
            CloudMsgManager.getInstance()
                .sendMsg(JSON.stableJSON.encodeToString(SendMessage.serializer(), msg))
            messages[msg] = promise
        } else {
            preMessages[msg] = promise
        }
        return promise
    }

    override fun onConnected() {
        mainThreadHandler.post {
            isConnected = true
            // Queued messages are sent before connectedCallback runs.
            preMessages.forEach { entry ->
                CloudMsgManager.getInstance().sendMsg(
                    JSON.stableJSON.encodeToString(entry.key)
                )
                // Moving the entry lets replies to queued messages find their promise.
                messages[entry.key] = entry.value
            }
            preMessages.clear()
            connectedCallback?.invoke()
        }
    }

    /**
     * Queued preMessages are left alone and go out on the next connect.
     */
    override fun onDisconnected() {
        mainThreadHandler.post {
            isConnected = false
            // Each pending promise is rejected; clearing the map means a late reply no longer
            // matches and goes to handlerOthersMessage.
            messages.forEach {
                it.value.reject(Throwable("disconnected"))
            }
            messages.clear()
        }
    }

    override fun onMessageReceived(msg: String?) {
        mainThreadHandler.post {
            mdebug("cloud receive msg: $msg")
            // A null message is still logged above, then dropped.
            if (msg == null) {
                return@post
            }
            // The reply sits under key "d"; if the message is not a JSON object, or "d" is missing
            // or not an object, only a format error is logged.
            val msgObject = runCatching {
                // An object under "d" yields its fields; a "d" array makes jsonObject throw, and
                // runCatching turns that into null.
                JSON.stableJSON.decodeFromString(JsonObject.serializer(), msg)["d"]?.jsonObject
            }.getOrNull()
            if (msgObject != null) {
                try {
                    // A reply missing ReceiveMessage fields throws here and is only logged, so its
                    // entry stays in messages.
                    val receiveMsg =
                        JSON.stableJSON.decodeFromJsonElement(ReceiveMessage.serializer(), msgObject)

                    val originMsg =
                        messages.keys.find { it.id == receiveMsg.id && it.actionName == receiveMsg.action }
                    if (originMsg == null) {
                        mdebug("$tag: message id: ${receiveMsg.id} not found.")
                        handlerOthersMessage(msgObject)
                        return@post
                    }
                    messages[originMsg]?.let {
                        // Only SUCCESS resolves; any code other than SUCCESS or CANCEL rejects
                        // with UnknownReason.
                        when (MessageState.getEnumByValue(receiveMsg.status.code)) {
                            MessageState.SUCCESS -> it.resolve(receiveMsg.receive)
                            MessageState.CANCEL -> it.reject(OperationCancelReason(receiveMsg.status.msg))
                            else -> it.reject(UnknownReason(receiveMsg.status.msg))
                        }
                    }
                    // Removed after settling, so a duplicate reply finds no match and goes to
                    // handlerOthersMessage.
                    messages.remove(originMsg)
                } catch (e: Exception) {
                    mdebug("$tag: message format error: ${e.message}.")
                }
            } else {
                mdebug("$tag: message format error.")
            }
        }
    }

    /**
     * Unmatched or late replies are only logged.
     */
    private fun handlerOthersMessage(msgObject: JsonObject) {
        mdebug("$tag: handlerOthersMessage: $msgObject")
    }
}
