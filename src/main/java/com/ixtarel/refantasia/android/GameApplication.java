/*
 * Application subclass that, once the process starts, sets up multidex and pre-initializes the
 * game kit with the build's debug flag and the device language.
 */
package com.ixtarel.refantasia.android;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.ralsalio.gamekit.android.RalsalioGameKitJava;
import com.ralsalio.gamekit.globals.Language;

import java.util.Locale;

public class GameApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        MultiDex.install(this);

        // Passes the default locale's ISO language code to the Language lookup, and DEBUG, which
        // is false in this release build.
        RalsalioGameKitJava.preInitialize(
                this,
                BuildConfig.DEBUG,
                Language.Companion.getEnumByValue(Locale.getDefault().getLanguage())
        );
    }
}
