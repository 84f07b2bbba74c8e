/*
 * Robolectric tests that drive RalsalioGameKit against the stub GameKitServer, covering sign-in,
 * session reuse, account switching, platform binding, server data and error handling. They rely on
 * the helpers initSdk, signedIn, await, awaitFailure and idleUntil. Each test starts from a fresh
 * SDK setup and checks state through RalsalioGameKit's public calls.
 */
package com.ralsalio.gamekit

import android.app.Activity
import com.ixtarel.refantasia.android.GameApplication
import com.ralsalio.gamekit.android.RalsalioGameKit
import com.ralsalio.gamekit.android.activity.GameKitFragmentBindActivity
import com.ralsalio.gamekit.android.utils.ActivityUtil
import com.ralsalio.gamekit.android.utils.cloud.message.MessageManager
import com.ralsalio.gamekit.entities.ConnectPlatform
import com.ralsalio.gamekit.entities.GameRole
import com.ralsalio.gamekit.entities.RevealedPlatform
import com.ralsalio.gamekit.globals.Language
import com.ralsalio.gamekit.stubs.GameKitServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Test
    fun startSettingsAndLanguage() {
        // Fails early if the test application is not the game's GameApplication.
        assertTrue(RuntimeEnvironment.getApplication() is GameApplication)
        val activity = signedIn()
        assertEquals(activity, ActivityUtil.getCurrentActivity())
        assertEquals(Language.EN, RalsalioGameKit.currentLanguage)
        RalsalioGameKit.currentLanguage = Language.RU
        // getSdkChannelInfo must reflect the language just set.
        assertEquals(Language.RU, RalsalioGameKit.getSdkChannelInfo().language)
        // The channel code is expected to be "google" in the test setup.
        assertEquals("google", RalsalioGameKit.getSdkChannelInfo().channelCode)
        // The signed-in test player came in as a guest, so loginChannel is "guest".
        assertEquals("guest", RalsalioGameKit.getSdkChannelInfo().loginChannel)
        RalsalioGameKit.setDebug(false)
        // With debug off, the null message's log line is skipped; idleUntil lets the posted
        // handler run.
        MessageManager.onMessageReceived(null)
        idleUntil { true }
        RalsalioGameKit.setDebug(true)
        MessageManager.onMessageReceived(null)
        idleUntil { true }
        // Only the second null message, sent while debug was on, is logged, so exactly one GameKit
        // line appears.
        assertEquals(listOf("cloud receive msg: null"), ShadowLog.getLogsForTag("GameKit").map { it.msg })
        // No GameKitTracking lines means no sandbox events were logged in this setup.
        assertTrue(ShadowLog.getLogsForTag("GameKitTracking").isEmpty())
    }

    @Test
    fun loginResumesTheSavedSessionAndReloginSignsInAnew() {
        val activity = initSdk()
        val first = RalsalioGameKit.login(activity).await()
        assertEquals("guest", first.platform)
        assertEquals(first, RalsalioGameKit.currentPlayer)
        // Initialising again clears the current player while the saved session stays.
        initSdk()
        assertNull(RalsalioGameKit.currentPlayer)
        // login resumes the saved session, so the same player and token come back.
        assertEquals(first, RalsalioGameKit.login(activity).await())
        val again = RalsalioGameKit.relogin(activity).await()
        assertEquals(first.id, again.id)
        // relogin keeps the player id but gets a new session token.
        assertNotEquals(first.sessionToken, again.sessionToken)
    }

    @Test
    fun switchAccountNeedsAPlayerAndDropsTheSession() {
        initSdk()
        // switchAccount without a current player rejects with "not login".
        assertEquals("not login", RalsalioGameKit.switchAccount().awaitFailure().message)
        signedIn()
        val before = RalsalioGameKit.currentPlayer!!
        val after = RalsalioGameKit.switchAccount().await()
        assertNotEquals(before.sessionToken, after.sessionToken)
        assertEquals(after, RalsalioGameKit.currentPlayer)
    }

    @Test
    fun connectBindsThePlatformAccount() {
        val activity = initSdk()
        // Both connect and fetchConnectedPlatforms need a signed-in player.
        assertEquals("not login", RalsalioGameKit.connect(activity, ConnectPlatform.GOOGLE).awaitFailure().message)
        assertEquals("not login", RalsalioGameKit.fetchConnectedPlatforms().awaitFailure().message)
        RalsalioGameKit.login(activity).await()
        // A fresh guest has no connected platforms.
        assertEquals(emptyList<RevealedPlatform>(), RalsalioGameKit.fetchConnectedPlatforms().await())
        val bound = RalsalioGameKit.connect(activity, ConnectPlatform.GOOGLE)
        // connect starts GameKitFragmentBindActivity; the test builds that started intent itself
        // so the binding can complete.
        Robolectric.buildActivity(GameKitFragmentBindActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        assertEquals(RalsalioGameKit.currentPlayer, bound.await())
        assertEquals(listOf(RevealedPlatform.GOOGLE), RalsalioGameKit.fetchConnectedPlatforms().await())
    }

    @Test
    fun rolesUnreadRepliesAndSurveysComeFromTheServer() {
        val activity = signedIn()
        RalsalioGameKit.setGameRole("r1", "Hero", "s1", "Server 1", GameRole.ServerType.NORMAL, 12, 1, 300)
        // setGameRole returns nothing to await, so the test waits until the server lists a role.
        idleUntil { RalsalioGameKit.fetchGameRoleList().await().isNotEmpty() }
        assertEquals(listOf(GameRole("r1", "Hero", "s1", "Server 1", GameRole.ServerType.NORMAL, 12, 1, 300)), RalsalioGameKit.fetchGameRoleList().await())
        // The stub's unread count is set for this player, then login runs again so the count is
        // fetched anew.
        GameKitServer.unread[RalsalioGameKit.currentPlayer!!.id] = 3
        RalsalioGameKit.login(activity).await()
        idleUntil { RalsalioGameKit.getCustomerUnreadQuantity() == 3 }
        // The stub serves exactly one survey, with id "welcome".
        assertEquals("welcome", RalsalioGameKit.getSurveyList()!!.surveys.single().id)
    }

    @Test
    fun aServerErrorRejects() {
        val activity: Activity = initSdk()
        // The next call to "player/guest" fails, so relogin rejects with "server error" and sets
        // no player.
        GameKitServer.failNext += "player/guest"
        assertEquals("server error", RalsalioGameKit.relogin(activity).awaitFailure().message)
        assertNull(RalsalioGameKit.currentPlayer)
    }
}
