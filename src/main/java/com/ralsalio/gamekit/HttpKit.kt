/*
 * Sends each call as a JSON object POSTed to the server on a new daemon thread, decodes the answer
 * text with stableJSON and the caller's deserializer, and settles the promise through a
 * main-looper Handler, so callbacks run on the main thread. A connection failure, an error status
 * and a decoding error all end as a rejection.
 */
package com.ralsalio.gamekit

import android.os.Handler
import android.os.Looper
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.android.utils.LanguageUtil
import com.ralsalio.gamekit.entities.JSON
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

/**
 * Calls the SDK's server at the URL of the manifest's setting: each call POSTs a JSON object to
 * a path and decodes the JSON answer. The request runs off the main thread; the promise settles
 * on the main looper. An answer with an error status rejects with the server's "error" text.
 */
internal object HttpKit {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    inline fun <reified T> post(path: String, vararg params: Pair<String, Any?>): PromiseInterface<T> =
        post(path, JsonObject(params.associate { (key, value) -> key to toJson(value) }), serializer<T>())

    fun <T> post(path: String, body: JsonObject, deserializer: DeserializationStrategy<T>): PromiseInterface<T> {
        val promise = Promise<T>()
        // One new thread per call and no pool; as a daemon it does not keep the JVM alive.
        thread(isDaemon = true) {
            // runCatching turns both request's throwables and a decoding error into the failure
            // that reject receives.
            val result = runCatching { JSON.stableJSON.decodeFromString(deserializer, request(path, body)) }
            mainHandler.post { result.fold(promise::resolve, promise::reject) }
        }
        return promise
    }

    /**
     * Numbers and booleans stay typed; anything else, strings included, becomes the string of its
     * toString, so 5 goes as 5 and "5" as "5".
     */
    fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    private fun request(path: String, body: JsonObject): String {
        // The path is appended to the setting as plain text, so the setting must end with its
        // separator: a setting ending in "/api/" and the path config give "/api/config".
        val connection = URL(GameKitBridge.serverUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            // Error statuses are read from the error stream, which may be null; either way a
            // missing body becomes empty text.
            val text = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code >= 400) {
                // A body that is not a JSON object or lacks "error" falls back to the status, as
                // in "server error 500".
                val error = runCatching { JSON.stableJSON.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }
                throw Throwable(error.getOrNull() ?: "server error $code")
            }
            return text
        } catch (e: IOException) {
            throw Throwable(LanguageUtil.attachBaseContext(GameKitBridge.application).getString(R.string.net_error), e)
        } finally {
            connection.disconnect()
        }
    }
}
