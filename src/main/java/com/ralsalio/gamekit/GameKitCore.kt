/*
 * Keeps the SDK's session with its server and what the server reports about the game and the
 * signed-in player. Every request goes through HttpKit.post; player-scoped ones go through call,
 * which adds the session token and rejects when no one is signed in. The three sign-in paths all
 * end in signedIn, which sets currentPlayer, saves the session token to shared preferences and
 * then starts the survey and unread-count fetches, while signOut clears the same state. The
 * constructor starts the config fetch, so remoteGameConfig stays null until that answer arrives.
 */
package com.ralsalio.gamekit

import android.app.Application
import android.content.Context
import com.ralsalio.gamekit.entities.GameRole
import com.ralsalio.gamekit.entities.JSON
import com.ralsalio.gamekit.entities.PlatformConnectionInfo
import com.ralsalio.gamekit.entities.Player
import com.ralsalio.gamekit.entities.RemoteGameConfig
import com.ralsalio.gamekit.entities.SurveyList
import com.ralsalio.gamekit.logging.merror
import com.ralsalio.gamekit.payment.entities.PackageSet
import com.ralsalio.gamekit.payment.entities.PayOrder
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface
import java.util.UUID
import kotlinx.serialization.json.encodeToJsonElement

/**
 * The SDK's state at its server: the signed-in player and what the server tells about the game
 * and the player. GameKitBridge.init makes it; the game's remote config is fetched then.
 */
class GameKitCore internal constructor(application: Application) {
    /**
     * One private preferences file holds two keys: the saved session token and this device's guest
     * id.
     */
    private val prefs = application.getSharedPreferences("gamekit", Context.MODE_PRIVATE)

    var currentPlayer: Player? = null
        private set

    var remoteGameConfig: RemoteGameConfig? = null
        private set

    /** The surveys open to the player, fetched after each sign-in. */
    var surveyList: SurveyList? = null
        private set

    /**
     * Set from the player/unread answer after each sign-in and reset to 0 by signOut.
     */
    private var tipsNumber = 0

    init {
        // Sent without a session token, so it works before any sign-in; a failure is only logged
        // and leaves remoteGameConfig null.
        HttpKit.post<RemoteGameConfig>("config")
            .then { remoteGameConfig = it }
            .otherwise { merror("fetch game config failed: ${it.message}") }
    }

    /** The customer service's replies the player has not read, as fetched at sign-in. */
    fun getTipsNumber(): Int = tipsNumber

    /** The session kept from the last sign-in, if any. */
    internal val savedSession: String?
        get() = prefs.getString(KEY_SESSION, null)

    /** The id of the guest account of this device, made once. */
    private val deviceId: String
        get() = prefs.getString(KEY_DEVICE, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE, it).apply() }

    /**
     * GameKitBridge.login calls this only when savedSession is set, so a real token is sent here.
     */
    internal fun resumeSession() = signedIn(HttpKit.post("player/session", "sessionToken" to savedSession))

    /**
     * The deviceId getter stores a new random id on first read and returns the stored one after
     * that, so this device keeps one guest account for as long as its preferences last.
     */
    internal fun guestLogin() = signedIn(HttpKit.post("player/guest", "deviceId" to deviceId))

    internal fun platformLogin(platform: String, accountId: String) =
        signedIn(HttpKit.post("player/platform-login", "platform" to platform, "accountId" to accountId))

    /** Forgets the player and the saved session. */
    internal fun signOut() {
        currentPlayer = null
        surveyList = null
        tipsNumber = 0
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // savedSession reads null right after this.
        prefs.edit().remove(KEY_SESSION).apply()
    }

    private fun signedIn(request: PromiseInterface<Player>) = request.then { player ->
        currentPlayer = player
        prefs.edit().putString(KEY_SESSION, player.sessionToken).apply()
        // Started only after currentPlayer is set, because call rejects with "not login" without
        // it; both answers come back later, on their own main-looper turns.
        call<SurveyList>("survey/list").then { surveyList = it }
        call<Int>("player/unread").then { tipsNumber = it }
    }

    /** Asks the server to connect the platform's account to the current player. */
    internal fun bind(platform: String, accountId: String): PromiseInterface<Player> =
        call("player/bind", "platform" to platform, "accountId" to accountId)

    fun fetchConnectedPlatforms(): PromiseInterface<List<PlatformConnectionInfo>> = call("player/platforms")

    /** Reports the player's role to the server. */
    fun setGameRole(roleID: String, roleName: String, serverID: String, serverName: String, serverType: GameRole.ServerType, level: Int, vipLevel: Int, coins: Int) {
        val role = GameRole(roleID, roleName, serverID, serverName, serverType, level, vipLevel, coins)
        // Encoding the role to a JsonElement first makes toJson pass it through unchanged, so the
        // server gets a nested object rather than a string.
        call<Unit>("role/set", "role" to JSON.stableJSON.encodeToJsonElement(role))
            .otherwise { merror("set game role failed: ${it.message}") }
    }

    internal fun fetchGameRoleList(): PromiseInterface<List<GameRole>> = call("role/list")

    /**
     * Goes straight to HttpKit.post with no session token, so the package list can be fetched
     * before sign-in.
     */
    internal fun getPackage(): PromiseInterface<PackageSet> = HttpKit.post("payment/packages")

    internal fun createOrder(productId: String, extensionParam: String?): PromiseInterface<PayOrder> =
        call("payment/order", "productId" to productId, "extensionParam" to extensionParam)

    internal fun verifyOrder(order: PayOrder): PromiseInterface<Unit> = call(
        "payment/verify",
        "orderId" to order.orderId,
        "channelOrderId" to order.channelOrderId,
        "token" to order.channelToken,
        "signature" to order.channelSignature,
        "originalJson" to order.originalJson
    )

    internal fun checkDelivery(order: PayOrder): PromiseInterface<Unit> = call("payment/delivery", "orderId" to order.orderId)

    /** A call on behalf of the signed-in player; rejects "not login" without one. */
    private inline fun <reified T> call(path: String, vararg params: Pair<String, Any?>): PromiseInterface<T> {
        // Rejects at once, without any network request, when no one is signed in.
        val player = currentPlayer ?: return Promise.rejectedPromise(Throwable("not login"))
        // The token comes before the caller's params and the body map keeps the last value for a
        // repeated key, so a param named sessionToken would replace it.
        return HttpKit.post(path, "sessionToken" to player.sessionToken, *params)
    }

    private companion object {
        const val KEY_SESSION = "session"
        const val KEY_DEVICE = "device"
    }
}
