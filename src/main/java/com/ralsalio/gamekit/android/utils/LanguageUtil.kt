/*
 * Builds a context whose locale is the SDK's current language.
 */
package com.ralsalio.gamekit.android.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LanguageUtil {
    /** [context] in the SDK's current language, for the SDK's own texts. */
    fun attachBaseContext(context: Context): Context {
        // A copy, so the original context's configuration is left unchanged.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(GameKitBridge.currentLanguage.lang))
        return context.createConfigurationContext(configuration)
    }
}
