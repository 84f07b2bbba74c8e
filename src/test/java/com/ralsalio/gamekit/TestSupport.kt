/*
 * Helpers for Robolectric tests that wait on work posted to the main looper. idleUntil keeps
 * draining the main looper until a condition holds, and await and awaitFailure use it to block on
 * a PromiseInterface. initSdk starts GameKitServer, initialises RalsalioGameKit, waits until the
 * core holds a remote game config and only then builds an activity; signedIn adds a login on that
 * activity.
 */
package com.ralsalio.gamekit

import android.app.Activity
import android.net.Uri
import android.os.Looper
import com.ralsalio.gamekit.android.RalsalioGameKit
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.globals.Language
import com.ralsalio.gamekit.stubs.GameKitServer
import com.ralsalio.gamekit.utils.PromiseInterface
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done], for work that other threads post to it. */
fun idleUntil(done: () -> Boolean) {
    // The condition is checked before the deadline on each pass, so a condition met on the last
    // pass still returns; after 10 seconds, check throws IllegalStateException.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        // idle runs only what is already posted, so callbacks that other threads post later, such
        // as the stubs' daemon threads, are caught by a later pass after the 5 ms sleep.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(5)
    }
}

/** The promise's value, or its failure thrown. */
fun <T> PromiseInterface<T>.await(): T {
    var result: Result<T>? = null
    then { result = Result.success(it) }.otherwise { result = Result.failure(it) }
    idleUntil { result != null }
    return result!!.getOrThrow()
}

/** The promise's failure; fails when it resolves. */
fun PromiseInterface<*>.awaitFailure(): Throwable {
    val outcome = runCatching { await() }
    check(outcome.isFailure) { "resolved with ${outcome.getOrNull()}" }
    return outcome.exceptionOrNull()!!
}

/** Starts the server stand-in where the manifest's setting points, and initialises the SDK as a game does. */
fun initSdk(isSandbox: Boolean = false): Activity {
    // serverUrl must carry an explicit port, since Uri gives -1 otherwise; start does nothing
    // after its first call, so later tests reuse one server and its state.
    GameKitServer.start(Uri.parse(GameKitBridge.serverUrl).port)
    RalsalioGameKit.initialize(RuntimeEnvironment.getApplication(), isSandbox, Language.EN)
    idleUntil { GameKitBridge.getGameKitCore()?.remoteGameConfig != null }
    return Robolectric.buildActivity(Activity::class.java).setup().get()
}

/** initSdk, then a guest sign-in. */
fun signedIn(isSandbox: Boolean = false): Activity = initSdk(isSandbox).also { RalsalioGameKit.login(it).await() }
