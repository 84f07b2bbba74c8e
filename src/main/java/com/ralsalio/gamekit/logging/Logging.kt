/*
 * Two log helpers under the tag GameKit: debug lines are written only while GameKitBridge.isDebug
 * is true, and errors are always written.
 */
package com.ralsalio.gamekit.logging

import android.util.Log
import com.ralsalio.gamekit.android.utils.GameKitBridge

private const val TAG = "GameKit"

/** Logs [message] only while debug mode is on (GameKitBridge.setDebug). */
fun mdebug(message: String) {
    if (GameKitBridge.isDebug) Log.d(TAG, message)
}

/** Logs [message] as an error, always. */
fun merror(message: String) {
    Log.e(TAG, message)
}
