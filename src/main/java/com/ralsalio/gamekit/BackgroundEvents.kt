package com.ralsalio.gamekit

/**
 * What the game hears outside a call's promise.
 */
class BackgroundEvents {
    /** Gets the data of a push notification the player opened the game from. */
    var notificationListener: ((data: Map<String, String>) -> Unit)? = null
}
