/*
 * Runs the start as a single test: it prints which Application Robolectric made, starts
 * GameKitServer on serverUrl's port, builds a plain activity, initialises the SDK, signs in and
 * prints the player.
 */
package com.ralsalio.gamekit.example

import android.app.Activity
import android.net.Uri
import com.ralsalio.gamekit.android.RalsalioGameKit
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.await
import com.ralsalio.gamekit.globals.Language
import com.ralsalio.gamekit.stubs.GameKitServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: Robolectric stands in for the phone and creates GameApplication from the manifest;
 * the server stand-in starts; a plain activity initialises the SDK and signs in.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        println("application: ${application.javaClass.name} ${application.packageName}")
        GameKitServer.start(Uri.parse(GameKitBridge.serverUrl).port)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Unlike initSdk, the activity is built before initialisation, and nothing waits for the
        // remote config before login.
        RalsalioGameKit.initialize(application, false, Language.EN)
        // await throws the login's failure, which fails the test.
        val player = RalsalioGameKit.login(activity).await()
        println("signed in: $player")
    }
}
