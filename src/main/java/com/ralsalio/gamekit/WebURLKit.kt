/*
 * Builds the URLs of the SDK's web pages: each public function names a page and its parameters,
 * and page adds the player and the language, for GameKitWebActivity to show.
 */
package com.ralsalio.gamekit

import android.net.Uri
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.entities.AgreementType

/**
 * The SDK's web pages at its server, with the signed-in player, the SDK's language and the page's
 * parameters.
 */
object WebURLKit {
    enum class FeedbackType(val type: String) {
        SUGGEST("suggest")
    }

    fun feedback(type: FeedbackType, extra: String) = page("feedback", "type" to type.type, "extra" to extra)

    fun getCustomerServiceUrl() = page("customer-service")

    fun surveyUrl(extensionParam: String) = page("survey", "extensionParam" to extensionParam)

    internal fun playerCenterUrl() = page("player-center")

    internal fun agreementUrl(type: AgreementType) = page("agreement", "type" to type.type)

    private fun page(name: String, vararg params: Pair<String, String>): String {
        val player = GameKitBridge.getGameKitCore()?.currentPlayer
        // The page name is appended unencoded while each parameter is encoded; a signed-in player
        // adds playerId and token, and lang always comes last, as in
        // web/survey?extensionParam=x&playerId=…&token=…&lang=….
        val builder = Uri.parse(GameKitBridge.serverUrl).buildUpon().appendEncodedPath("web/$name")
        params.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        player?.let {
            builder.appendQueryParameter("playerId", it.id)
            builder.appendQueryParameter("token", it.sessionToken)
        }
        builder.appendQueryParameter("lang", GameKitBridge.currentLanguage.lang)
        return builder.build().toString()
    }
}
