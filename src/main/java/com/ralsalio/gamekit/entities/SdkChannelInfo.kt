/*
 * Reads channel, language and login facts fresh on each access. The getters hold no state and call
 * GameKitBridge each time, so a language change shows at once. loginChannel is null when there is
 * no core or no current player.
 */
package com.ralsalio.gamekit.entities

import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.globals.Language

/**
 * The channel the game is published on (the manifest's settings), the SDK's current language and
 * the platform the current player signed in with.
 */
object SdkChannelInfo {
    val channelCode: String?
        get() = GameKitBridge.metaData("com.ralsalio.gamekit.CHANNEL_CODE")

    val channelName: String?
        get() = GameKitBridge.metaData("com.ralsalio.gamekit.CHANNEL_NAME")

    val language: Language
        get() = GameKitBridge.currentLanguage

    val loginChannel: String?
        get() = GameKitBridge.getGameKitCore()?.currentPlayer?.platform
}
