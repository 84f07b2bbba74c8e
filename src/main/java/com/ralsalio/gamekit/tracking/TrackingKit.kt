/*
 * Writes sandbox events to logcat at info level under GameKitTracking. With params the line reads
 * like "login {platform=guest}"; without them it is just the name.
 */
package com.ralsalio.gamekit.tracking

import android.util.Log

/**
 * Logs the SDK's events in sandbox mode, so a game's developers can see each call. GameKitBridge
 * makes one only in sandbox mode.
 */
class TrackingKit {
    fun logSandboxEvent(name: String, params: Map<String, Any?>? = null) {
        Log.i(TAG, if (params == null) name else "$name $params")
    }

    companion object {
        const val TAG = "GameKitTracking"
    }
}
