/*
 * Gives Java callers a static entry point that forwards to RalsalioGameKit.preInitialize.
 */
package com.ralsalio.gamekit.android

import android.app.Application
import com.ralsalio.gamekit.globals.Language

/**
 * RalsalioGameKit as Java code calls it.
 */
object RalsalioGameKitJava {
    /**
     * JvmStatic lets Java call it without going through INSTANCE.
     */
    @JvmStatic
    fun preInitialize(application: Application, isSandbox: Boolean, language: Language) {
        RalsalioGameKit.preInitialize(application, isSandbox, language)
    }
}
