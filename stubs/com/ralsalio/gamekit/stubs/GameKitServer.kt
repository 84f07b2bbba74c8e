// STAND-IN (see README): replaces what cannot be had here; not the real service.
package com.ralsalio.gamekit.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * STAND-IN for the SDK's own game server (accounts, sessions, roles, payment orders), which can't
 * be had here. A plain JDK HTTP server on this machine that keeps its state in memory; the game's
 * config, surveys, payment packages and the store's catalog come from gamekit-server.json beside
 * it. Each call is a POST of a JSON object to a path; the answer is a JSON value, or
 * {"error": "..."} with an error status.
 */
object GameKitServer {
    /** The data file. */
    val data: JsonObject by lazy {
        Json.parseToJsonElement(javaClass.getResource("gamekit-server.json")!!.readText()).jsonObject
    }

    /** The game's remote config; a test's own call may replace it. */
    var config: JsonElement = data.getValue("config")

    /** Unread customer-service replies per player id; a test's own call puts them here. */
    val unread = mutableMapOf<String, Int>()

    /** Paths whose next call fails with a server error; a test's own call puts them here. */
    val failNext = mutableSetOf<String>()

    private class Session(val playerId: String, val platform: String)
    private class Order(val playerId: String, val pkg: JsonObject, var verified: Boolean = false)
    private class Failure(val status: Int, message: String) : Exception(message)

    private val accounts = mutableMapOf<String, String>() // "platform:accountId" -> player id
    private val sessions = mutableMapOf<String, Session>() // session token -> session
    private val roles = mutableMapOf<String, MutableList<JsonObject>>() // player id -> roles
    private val orders = mutableMapOf<String, Order>()
    private var server: HttpServer? = null

    /** Starts listening on localhost:[port], once. */
    @Synchronized
    fun start(port: Int) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val (status, answer) = try {
            val request = exchange.requestBody.use { it.readBytes().decodeToString() }
            synchronized(this) {
                if (failNext.remove(path)) throw Failure(500, "server error")
                200 to route(path, if (request.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(request).jsonObject)
            }
        } catch (e: Failure) {
            e.status to buildJsonObject { put("error", e.message) }
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, request: JsonObject): JsonElement = when (path) {
        "config" -> config
        "payment/packages" -> data.getValue("packages")
        "player/guest" -> signIn("guest", request.text("deviceId"))
        "player/platform-login" -> signIn(request.text("platform"), request.text("accountId"))
        "player/session" -> session(request).let { player(request.text("sessionToken"), it) }
        "player/bind" -> {
            val session = session(request)
            val key = "${request.text("platform")}:${request.text("accountId")}"
            val owner = accounts.getOrPut(key) { session.playerId }
            if (owner != session.playerId) throw Failure(400, "account is connected to another player")
            player(request.text("sessionToken"), session)
        }
        "player/platforms" -> {
            val playerId = session(request).playerId
            JsonArray(accounts.filter { it.value == playerId && !it.key.startsWith("guest:") }.keys.map {
                buildJsonObject { put("platform", it.substringBefore(':')); put("accountId", it.substringAfter(':')) }
            })
        }
        "player/unread" -> JsonPrimitive(unread[session(request).playerId] ?: 0)
        "survey/list" -> session(request).let { data.getValue("surveys") }
        "role/set" -> {
            val list = roles.getOrPut(session(request).playerId) { mutableListOf() }
            val role = request.getValue("role").jsonObject
            list.removeAll { it["roleID"] == role["roleID"] && it["serverID"] == role["serverID"] }
            list.add(role)
            JsonObject(emptyMap())
        }
        "role/list" -> JsonArray(roles[session(request).playerId].orEmpty())
        "payment/order" -> {
            val session = session(request)
            val productId = request.text("productId")
            val pkg = data.getValue("packages").jsonObject.getValue("packages").jsonArray.map { it.jsonObject }
                .find { it.text("productId") == productId } ?: throw Failure(400, "unknown product $productId")
            val orderId = "O${orders.size + 1}-${UUID.randomUUID().toString().take(8)}"
            orders[orderId] = Order(session.playerId, pkg)
            buildJsonObject { put("orderId", orderId); put("productId", productId); put("paymentPackage", pkg) }
        }
        "payment/verify" -> {
            val order = order(request)
            if (request.text("token").isEmpty()) throw Failure(400, "the purchase has no store token")
            order.verified = true
            JsonObject(emptyMap())
        }
        "payment/delivery" -> {
            if (!order(request).verified) throw Failure(400, "the order is not verified")
            JsonObject(emptyMap())
        }
        else -> throw Failure(404, "no such call: $path")
    }

    private fun signIn(platform: String, accountId: String): JsonElement {
        if (accountId.isEmpty()) throw Failure(400, "no account")
        val playerId = accounts.getOrPut("$platform:$accountId") { UUID.randomUUID().toString() }
        val token = UUID.randomUUID().toString()
        val session = Session(playerId, platform)
        sessions[token] = session
        return player(token, session)
    }

    private fun player(token: String, session: Session) = buildJsonObject {
        put("id", session.playerId)
        put("platform", session.platform)
        put("sessionToken", token)
    }

    private fun session(request: JsonObject) = sessions[request.text("sessionToken")] ?: throw Failure(401, "session expired")

    private fun order(request: JsonObject): Order {
        val order = orders[request.text("orderId")]
        if (order == null || order.playerId != session(request).playerId) throw Failure(400, "unknown order")
        return order
    }

    private fun JsonObject.text(key: String) = (get(key) as? JsonPrimitive)?.content.orEmpty()
}
