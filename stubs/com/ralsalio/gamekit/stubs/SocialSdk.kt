// STAND-IN (see README): replaces what cannot be had here; not the real service.
package com.ralsalio.gamekit.stubs

import android.app.Activity
import com.ralsalio.gamekit.entities.Friend
import com.ralsalio.gamekit.entities.ShareContent
import java.util.UUID

/**
 * STAND-IN for the Google, Facebook and VK SDKs (sign-in services): sign-in, friends and share,
 * keyed by the platform's name. The device's account on a platform is made at its first sign-in.
 */
object SocialSdk {
    class Account(val id: String, val token: String)

    /** Each platform's friends of the player: what a test's own call puts here. */
    val friends = mutableMapOf<String, List<Friend>>()

    /** What was posted on each platform. */
    val posts = mutableListOf<ShareContent>()

    private val accounts = mutableMapOf<String, Account>()

    /**
     * Unlike the real sign-in SDKs, this ignores the activity, shows no sign-in screen, and never
     * fails or is cancelled.
     */
    fun login(activity: Activity, platform: String): Account =
        accounts.getOrPut(platform) { Account(UUID.randomUUID().toString(), UUID.randomUUID().toString()) }

    fun fetchFriends(platform: String, token: String): List<Friend> {
        check(accounts[platform]?.token == token) { "not signed in to $platform" }
        return friends[platform].orEmpty()
    }

    fun share(activity: Activity, platform: String, content: ShareContent) {
        posts.add(content)
    }
}
