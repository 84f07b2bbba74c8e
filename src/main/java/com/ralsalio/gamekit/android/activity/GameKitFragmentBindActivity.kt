/*
 * Runs a platform bind as a promise-settling activity: bind starts it with the platform's enum
 * name through ActivityUtil.startForPromise, and onCreate takes that promise, gets the platform
 * account id from signIn, asks GameKitCore.bind to connect it, and hands the server's answer to
 * the promise. The activity finishes whether the sign-in works or not.
 */
package com.ralsalio.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ralsalio.gamekit.android.utils.ActivityUtil
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.android.utils.cloud.CloudGame
import com.ralsalio.gamekit.entities.ConnectPlatform
import com.ralsalio.gamekit.entities.Player
import com.ralsalio.gamekit.stubs.SocialSdk
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface

/**
 * Signs in to a platform (through the cloud client in a cloud game) and has the server connect
 * that account to the current player.
 */
class GameKitFragmentBindActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a pending promise for its id there is no one to answer, so it finishes at once.
        val promise = ActivityUtil.takePromise<Player>(this) ?: return finish()
        val platform = ConnectPlatform.valueOf(intent.getStringExtra(EXTRA_PLATFORM).orEmpty())
        signIn(platform)
            .then { accountId ->
                GameKitBridge.getGameKitCore()?.bind(platform.platform, accountId)?.takeDelegation(promise)
                    ?: promise.reject(Throwable("gamekit sdk not init"))
            }
            .otherwise { promise.reject(it) }
            .eventually { finish() }
    }

    /** The platform account's id. */
    private fun signIn(platform: ConnectPlatform): PromiseInterface<String> {
        // In a cloud game Google and Facebook go through the cloud client; every other case calls
        // SocialSdk.login on this thread, and anything it throws becomes a rejection.
        val result = Promise<String>()
        when {
            CloudGame.isCloudGame && platform == ConnectPlatform.GOOGLE ->
                CloudGame.googleLogin().then { result.resolve(it.id) }.otherwise { result.reject(it) }
            CloudGame.isCloudGame && platform == ConnectPlatform.FACEBOOK ->
                CloudGame.facebookLogin().then { result.resolve(it.id) }.otherwise { result.reject(it) }
            else -> runCatching { SocialSdk.login(this, platform.platform).id }.fold(result::resolve, result::reject)
        }
        return result
    }

    companion object {
        private const val EXTRA_PLATFORM = "platform"

        fun bind(activity: Activity, platform: ConnectPlatform): PromiseInterface<Player> =
            ActivityUtil.startForPromise(activity, Intent(activity, GameKitFragmentBindActivity::class.java)
                .putExtra(EXTRA_PLATFORM, platform.name))
    }
}
