/*
 * Fetches the player's friends on a social platform as a promise-settling activity: startSelf
 * passes the platform's enum name, and onCreate signs in through SocialSdk, fetches the friends
 * with the login's token, settles the promise and finishes, all within onCreate.
 */
package com.ralsalio.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ralsalio.gamekit.android.utils.ActivityUtil
import com.ralsalio.gamekit.entities.Friend
import com.ralsalio.gamekit.entities.SocialPlatform
import com.ralsalio.gamekit.stubs.SocialSdk
import com.ralsalio.gamekit.utils.PromiseInterface

/**
 * Signs in to a social platform and fetches the player's friends there.
 */
class GameKitGetFriendsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val promise = ActivityUtil.takePromise<List<Friend>>(this) ?: return finish()
        val platform = SocialPlatform.valueOf(intent.getStringExtra(EXTRA_PLATFORM).orEmpty()).platform
        // A throw from either the login or the fetch rejects the promise with that throwable.
        runCatching { SocialSdk.fetchFriends(platform, SocialSdk.login(this, platform).token) }
            .fold(promise::resolve, promise::reject)
        finish()
    }

    companion object {
        private const val EXTRA_PLATFORM = "platform"

        fun startSelf(activity: Activity, platform: SocialPlatform): PromiseInterface<List<Friend>> =
            ActivityUtil.startForPromise(activity, Intent(activity, GameKitGetFriendsActivity::class.java)
                .putExtra(EXTRA_PLATFORM, platform.name))
    }
}
