/*
 * Bridges game code to a cloud client over a message channel. Each request builds a SendMessage
 * with a fresh id and an action name, then either sends it as JSON at once or parks it in
 * preMessages, and turns the raw reply promise into a typed result. setup must run first: it sets
 * the cloud flag and starts CloudMsgManager, and while isCloudGame is false every request method
 * throws. When the channel connects, getMicroDeviceInfoAsync fetches device info, retrying until
 * it succeeds. It then fires the setup callback and drains the tasks queued by
 * runWhenClientPrepared.
 */
package com.ralsalio.gamekit.android.utils.cloud

import android.app.Application

import com.ralsalio.gamekit.android.utils.cloud.entity.FacebookLoginResult
import com.ralsalio.gamekit.android.utils.cloud.entity.GoogleLoginResult
import com.ralsalio.gamekit.android.utils.cloud.entity.GooglePayAcknowledgeResult
import com.ralsalio.gamekit.android.utils.cloud.entity.GooglePayConsumeResult
import com.ralsalio.gamekit.android.utils.cloud.entity.GooglePayResult
import com.ralsalio.gamekit.android.utils.cloud.entity.GoogleProductResult
import com.ralsalio.gamekit.android.utils.cloud.entity.MicroDeviceInfo
import com.ralsalio.gamekit.android.utils.cloud.message.MessageManager
import com.ralsalio.gamekit.android.utils.cloud.message.MessageAction
import com.ralsalio.gamekit.android.utils.cloud.message.SendMessage
import com.ralsalio.gamekit.android.utils.cloud.utils.CloudMsgManager
import com.ralsalio.gamekit.entities.JSON
import com.ralsalio.gamekit.logging.merror
import com.ralsalio.gamekit.payment.entities.PackageType
import com.ralsalio.gamekit.payment.entities.PayOrder
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

object CloudGame {
    /**
     * Set to true by setup; it gates runInEnvironment and runWhenClientPrepared.
     */
    internal var isCloudGame = false
    /**
     * Null until getMicroDeviceInfoAsync stores a reply; once set, runWhenClientPrepared runs
     * blocks at once instead of queuing them.
     */
    internal var microDeviceInfo: MicroDeviceInfo? = null
    /**
     * Holds the callback from the latest setup call, so a second call replaces it; it is invoked
     * after each successful device info fetch.
     */
    private var setupCompleted: ((MicroDeviceInfo) -> Unit)? = null
    /**
     * Blocks waiting for device info; they run in insertion order and are cleared once a fetch
     * succeeds.
     */
    private val clientPreparedTasks = mutableListOf<(microDeviceInfo: MicroDeviceInfo) -> Unit>()

    /**
     * True only when both the flag and the info are present, which lets a repeated setup call
     * answer from the cache.
     */
    private val setupDone: Boolean
        get() = isCloudGame && microDeviceInfo != null

    /**
     * Stores the callback first so both paths report through it; only a call made before device
     * info is known turns on cloud mode and starts the channel.
     */
    fun setup(application: Application, setupCompleted: (MicroDeviceInfo) -> Unit) {
        this.setupCompleted = setupCompleted
        if (this.setupDone) {
            // Already set up, so the callback gets the cached info synchronously and the channel
            // is not initialised again.
            microDeviceInfo?.let { setupCompleted.invoke(it) }
        } else {
            this.isCloudGame = true
            // Registered before init so the fetch is wired up before the channel starts; the fetch
            // runs on the main dispatcher, so the setup callback and queued tasks also execute
            // there.
            MessageManager.connectedCallback = { CoroutineScope(Dispatchers.Main).launch { getMicroDeviceInfoAsync() } }
            CloudMsgManager.getInstance().setCallback(MessageManager)
            CloudMsgManager.getInstance().init(application)
        }
    }

    /**
     * Each attempt allows 30000 ms (30 s) for a reply. A timeout or any other exception is logged
     * and the method calls itself again, so attempts repeat with no upper bound and each one sends
     * a new request.
     */
    private suspend fun getMicroDeviceInfoAsync() {
        try {
            withTimeout(30000) {
                val microDeviceInfo = suspendCancellableCoroutine<MicroDeviceInfo?> { continuation ->
                    getMicroDeviceInfo()
                        .then { result ->
                            if (continuation.isActive) {
                                // The isActive check skips a resume after the timeout has
                                // cancelled this continuation, so a late reply to an abandoned
                                // attempt is dropped.
                                continuation.resume(result)
                            }
                        }
                        .otherwise {
                            // A rejected request is caught below and retried, as a timeout is.
                            if (continuation.isActive) {
                                continuation.resumeWithException(Exception("Error getting micro device info"))
                            }
                        }
                    // Only logs the cancellation cause.
                    continuation.invokeOnCancellation { throwable ->
                        merror("getMicroDeviceInfoAsync cancelled: ${throwable?.message}")
                    }
                }
                // Stored before the callbacks run, so code they call sees setupDone as true and
                // runWhenClientPrepared runs its blocks directly.
                this@CloudGame.microDeviceInfo = microDeviceInfo
                if (microDeviceInfo != null) {
                    setupCompleted?.invoke(microDeviceInfo)
                    // Tasks run in the order they were queued; the clear afterwards keeps a later
                    // successful fetch from running them again.
                    for (clientPreparedTask in clientPreparedTasks) {
                        clientPreparedTask.invoke(microDeviceInfo)
                    }
                    clientPreparedTasks.clear()
                } else {
                    merror("getMicroDeviceInfoAsync failed")
                }
            }
        } catch (e: TimeoutCancellationException) {
            merror("getMicroDeviceInfoAsync timeout: ${e.message}")
            // Keep asking until the client answers
            this@CloudGame.getMicroDeviceInfoAsync()
        } catch (e: Exception) {
            // Rejections from the otherwise branch land here and are retried immediately, with no
            // delay between attempts.
            merror("getMicroDeviceInfoAsync error: ${e.message}")
            this@CloudGame.getMicroDeviceInfoAsync()
        }
    }

    /**
     * Runs the block now if device info is known, and queues it if setup has begun but the fetch
     * has not finished; outside a cloud game the block is dropped with only a log line.
     */
    fun runWhenClientPrepared(block: (microDeviceInfo: MicroDeviceInfo) -> Unit) {
        if (this.isCloudGame) {
            // The local copy lets the smart cast work on the mutable property.
            val microDeviceInfo = microDeviceInfo
            if (microDeviceInfo != null) {
                block(microDeviceInfo)
            } else {
                clientPreparedTasks.add(block)
            }
        } else {
            merror("runWhenClientPrepared is not cloud game")
        }
    }

    /**
     * Throws synchronously instead of returning a rejected promise, so callers of the request
     * methods must catch outside the promise chain.
     */
    private fun <T> runInEnvironment(callback: () -> T): T {
        return if (this.isCloudGame) {
            callback()
        } else {
            throw Throwable("not in cloud game")
        }
    }

    /**
     * Example: ["rss_month", "gem_100"] becomes products [{product_id: rss_month, product_type:
     * subs}, {product_id: gem_100, product_type: inapp}], because only the rss prefix marks a
     * subscription.
     */
    fun getGoogleProductsInfo(productIds: List<String>): PromiseInterface<GoogleProductResult> {
        return runInEnvironment {
            val retPromise = Promise<GoogleProductResult>()
            val productList = productIds.map {
                mapOf(
                    "product_id" to it,
                    "product_type" to if (it.startsWith("rss")) "subs" else "inapp"
                )
            }

            // msgPromise carries the raw JSON reply; retPromise is what the caller sees, resolved
            // after decoding into the type its declaration fixes.
            val msgPromise = Promise<JsonElement>()
            val data = JSON.stableJSON.encodeToJsonElement(mapOf("products" to productList))
            val message = SendMessage(
                MessageManager.generateMsgId(),
                MessageAction.GOOGLE_PAY_GET_PRODUCTS_INFO.actionName,
                data
            )
            // When connected, the encoded message is sent now and the promise is registered under
            // the message as key for the reply. Otherwise the pair waits in preMessages and
            // nothing is sent here.
            if (MessageManager.isConnected) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
                MessageManager.messages[message] = msgPromise
            } else {
                MessageManager.preMessages[message] = msgPromise
            }
            // The decode target comes from retPromise's type parameter, here GoogleProductResult;
            // a failure on the channel passes through unchanged.
            msgPromise.then { result ->
                retPromise.resolve(JSON.stableJSON.decodeFromJsonElement(result))
            }.otherwise { fail ->
                retPromise.reject(fail)
            }

            retPromise
        }
    }

    fun googlePurchase(
        productId: String,
        payOrder: PayOrder,
    ): PromiseInterface<GooglePayResult> {
        return runInEnvironment {
            val retPromise = Promise<GooglePayResult>()
            // The product type here comes from the order's package type, not from a prefix on the
            // product id as in getGoogleProductsInfo.
            val productType =
                if (payOrder.paymentPackage.type == PackageType.RSS) "subs" else "inapp"
            val msgPromise = Promise<JsonElement>()
            // The profile id field packs price, currency and order id joined by pipes, so price
            // 9.99, currency USD and order A1 give "9.99|USD|A1"; the account id field carries the
            // order id alone.
            val data = JSON.stableJSON.encodeToJsonElement(
                mapOf(
                    "product_id" to productId,
                    "obfuscated_account_id" to payOrder.orderId,
                    "obfuscated_profile_id" to "${payOrder.paymentPackage.payPrice}|${payOrder.paymentPackage.payCurrency}|${payOrder.orderId}",
                    "product_type" to productType
                )
            )
            val message = SendMessage(
                MessageManager.generateMsgId(),
                MessageAction.GOOGLE_PAY.actionName,
                data
            )
            if (MessageManager.isConnected) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
                MessageManager.messages[message] = msgPromise
            } else {
                MessageManager.preMessages[message] = msgPromise
            }
            msgPromise.then { result ->
                retPromise.resolve(JSON.stableJSON.decodeFromJsonElement(result))
            }.otherwise { fail ->
                retPromise.reject(fail)
            }

            retPromise
        }
    }

    /**
     * Sends only the purchase token; the reply is decoded into GooglePayConsumeResult.
     */
    fun googlePayConsume(token: String): PromiseInterface<GooglePayConsumeResult> {
        return runInEnvironment {
            val retPromise = Promise<GooglePayConsumeResult>()
            val msgPromise = Promise<JsonElement>()
            val data = JSON.stableJSON.encodeToJsonElement(
                mapOf(
                    "token" to token
                )
            )
            val message = SendMessage(
                MessageManager.generateMsgId(),
                MessageAction.GOOGLE_PAY_CONSUME.actionName,
                data
            )
            if (MessageManager.isConnected) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
                MessageManager.messages[message] = msgPromise
            } else {
                MessageManager.preMessages[message] = msgPromise
            }
            msgPromise.then { result ->
                retPromise.resolve(JSON.stableJSON.decodeFromJsonElement(result))
            }.otherwise { fail ->
                retPromise.reject(fail)
            }

            retPromise
        }
    }

    /**
     * Same request shape as googlePayConsume, differing only in action name and result type.
     */
    fun googlePayAcknowledge(token: String): PromiseInterface<GooglePayAcknowledgeResult> {
        return runInEnvironment {
            val retPromise = Promise<GooglePayAcknowledgeResult>()
            val msgPromise = Promise<JsonElement>()
            val data = JSON.stableJSON.encodeToJsonElement(
                mapOf(
                    "token" to token
                )
            )
            val message = SendMessage(
                MessageManager.generateMsgId(),
                MessageAction.GOOGLE_PAY_ACKNOWLEDGE.actionName,
                data
            )
            if (MessageManager.isConnected) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
                MessageManager.messages[message] = msgPromise
            } else {
                MessageManager.preMessages[message] = msgPromise
            }
            msgPromise.then { result ->
                retPromise.resolve(JSON.stableJSON.decodeFromJsonElement(result))
            }.otherwise { fail ->
                retPromise.reject(fail)
            }

            retPromise
        }
    }

    /**
     * Sends an empty object, ignores what comes back and reports success as true.
     */
    fun googlePayFinish(): PromiseInterface<Boolean> {
        return runInEnvironment {
            val retPromise = Promise<Boolean>()
            val msgPromise = Promise<JsonElement>()
            val data = JSON.stableJSON.encodeToJsonElement(emptyMap<String, String>())
            val message = SendMessage(
                MessageManager.generateMsgId(),
                MessageAction.GOOGLE_PAY_FINISH.actionName,
                data
            )
            if (MessageManager.isConnected) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
                MessageManager.messages[message] = msgPromise
            } else {
                MessageManager.preMessages[message] = msgPromise
            }
            // Any reply counts as success; only a rejection on the channel reaches the caller as a
            // failure.
            msgPromise.then {
                retPromise.resolve(true)
            }.otherwise { fail ->
                retPromise.reject(fail)
            }

            retPromise
        }
    }

    /**
     * Takes no input; the client's reply is decoded into GoogleLoginResult.
     */
    fun googleLogin(): PromiseInterface<GoogleLoginResult> {
        return runInEnvironment {
            val retPromise = Promise<GoogleLoginResult>()
            val msgPromise = Promise<JsonElement>()
            val data = JSON.stableJSON.encodeToJsonElement(emptyMap<String, String>())
            val message = SendMessage(
                MessageManager.generateMsgId(),
                MessageAction.GOOGLE_LOGIN.actionName,
                data
            )
            if (MessageManager.isConnected) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
                MessageManager.messages[message] = msgPromise
            } else {
                MessageManager.preMessages[message] = msgPromise
            }
            msgPromise.then { result ->
                retPromise.resolve(JSON.stableJSON.decodeFromJsonElement(result))
            }.otherwise { fail ->
                retPromise.reject(fail)
            }

            retPromise
        }
    }

    /**
     * Mirrors googleLogin with the FACEBOOK_LOGIN action and FacebookLoginResult.
     */
    fun facebookLogin(): PromiseInterface<FacebookLoginResult> {
        return runInEnvironment {
            val retPromise = Promise<FacebookLoginResult>()
            val msgPromise = Promise<JsonElement>()
            val data = JSON.stableJSON.encodeToJsonElement(emptyMap<String, String>())
            val message = SendMessage(
                MessageManager.generateMsgId(),
                MessageAction.FACEBOOK_LOGIN.actionName,
                data
            )
            if (MessageManager.isConnected) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
                MessageManager.messages[message] = msgPromise
            } else {
                MessageManager.preMessages[message] = msgPromise
            }
            msgPromise.then { result ->
                retPromise.resolve(JSON.stableJSON.decodeFromJsonElement(result))
            }.otherwise { fail ->
                retPromise.reject(fail)
            }

            retPromise
        }
    }

    /**
     * At least one of url and image is required, and only non-null values become keys, so a url
     * alone sends {url: ...} with no image key.
     */
    fun shareToFacebook(url: String?, image: String?): PromiseInterface<Boolean> {
        return runInEnvironment {
            val retPromise = Promise<Boolean>()
            val params = mutableMapOf<String, String>()
            if (url == null && image == null) {
                // Rejected before any message is built, so nothing is sent or registered in this
                // case.
                retPromise.reject(Throwable("url and image can't be null at the same time"))
                return@runInEnvironment retPromise
            }
            if (url != null) {
                params["url"] = url
            }
            if (image != null) {
                params["image"] = image
            }
            val msgPromise = Promise<JsonElement>()
            val data = JSON.stableJSON.encodeToJsonElement(params)
            val message = SendMessage(
                MessageManager.generateMsgId(),
                MessageAction.FACEBOOK_SHARE.actionName,
                data
            )
            if (MessageManager.isConnected) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
                MessageManager.messages[message] = msgPromise
            } else {
                MessageManager.preMessages[message] = msgPromise
            }
            msgPromise.then {
                retPromise.resolve(true)
            }.otherwise { fail ->
                retPromise.reject(fail)
            }

            retPromise
        }
    }

    /**
     * Carries no payload and ignores the reply content; it resolves true once the client answers.
     */
    fun showGooglePlayAppDetail(): PromiseInterface<Boolean> {
        return runInEnvironment {
            val retPromise = Promise<Boolean>()
            val msgPromise = Promise<JsonElement>()
            val data = JSON.stableJSON.encodeToJsonElement(emptyMap<String, String>())
            val message = SendMessage(
                MessageManager.generateMsgId(),
                MessageAction.SHOW_GOOGLE_PLAY_APP_DETAIL.actionName,
                data
            )
            if (MessageManager.isConnected) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
                MessageManager.messages[message] = msgPromise
            } else {
                MessageManager.preMessages[message] = msgPromise
            }
            msgPromise.then {
                retPromise.resolve(true)
            }.otherwise { fail ->
                retPromise.reject(fail)
            }

            retPromise
        }
    }

    /**
     * Same as showGooglePlayAppDetail apart from the action sent.
     */
    fun showGooglePlayAppReview(): PromiseInterface<Boolean> {
        return runInEnvironment {
            val retPromise = Promise<Boolean>()
            val msgPromise = Promise<JsonElement>()
            val data = JSON.stableJSON.encodeToJsonElement(emptyMap<String, String>())
            val message = SendMessage(
                MessageManager.generateMsgId(),
                MessageAction.SHOW_GOOGLE_PLAY_APP_REVIEW.actionName,
                data
            )
            if (MessageManager.isConnected) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
                MessageManager.messages[message] = msgPromise
            } else {
                MessageManager.preMessages[message] = msgPromise
            }
            msgPromise.then {
                retPromise.resolve(true)
            }.otherwise { fail ->
                retPromise.reject(fail)
            }

            retPromise
        }
    }

    /**
     * Called only from getMicroDeviceInfoAsync, which adds the timeout and retries; the request
     * itself carries an empty payload.
     */
    private fun getMicroDeviceInfo(): PromiseInterface<MicroDeviceInfo> {
        return runInEnvironment {
            val retPromise = Promise<MicroDeviceInfo>()
            val msgPromise = Promise<JsonElement>()
            val data = JSON.stableJSON.encodeToJsonElement(emptyMap<String, String>())
            val message = SendMessage(
                MessageManager.generateMsgId(),
                MessageAction.GET_MICRO_DEVICE_INFO.actionName,
                data
            )
            if (MessageManager.isConnected) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
                MessageManager.messages[message] = msgPromise
            } else {
                MessageManager.preMessages[message] = msgPromise
            }
            msgPromise.then { result ->
                retPromise.resolve(JSON.stableJSON.decodeFromJsonElement(result))
            }.otherwise { fail ->
                retPromise.reject(fail)
            }

            retPromise
        }
    }
}
