/*
 * Shows long toasts on the application context, so no activity is needed.
 */
package com.ralsalio.gamekit.android.utils

import android.widget.Toast

object ToastUtil {
    /** Shows [text] in a long toast. */
    fun showL(text: String) {
        Toast.makeText(GameKitBridge.application, text, Toast.LENGTH_LONG).show()
    }
}
