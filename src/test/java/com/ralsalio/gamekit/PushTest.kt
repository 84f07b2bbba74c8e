/*
 * Follows a push message into the game. Handling the data map must post exactly one notification
 * whose tap intent opens the game activity. Launching an activity with that same intent must hand
 * the original map to the notification listener.
 */
package com.ralsalio.gamekit

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.ralsalio.gamekit.android.RalsalioGameKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * The gift key is not displayed, but the final whole-map equality checks that it still reaches
     * the listener.
     */
    private val data = mapOf("title" to "Gift", "text" to "A gift waits for you", "gift" to "7")

    private fun postedNotification(): Notification {
        RalsalioGameKit.handleFirebaseReceivedNotification(data)
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // single() fails if handling produced zero notifications or more than one.
        return shadowOf(manager).allNotifications.single()
    }

    @Test
    fun aPushMessageShowsANotificationThatOpensTheGame() {
        val notification = postedNotification()
        assertEquals("Gift", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("A gift waits for you", notification.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Activity::class.java.name, tap.component?.className)
    }

    @Test
    fun theOpenedGameHandsTheDataToTheListener() {
        var heard: Map<String, String>? = null
        RalsalioGameKit.backgroundEvents.notificationListener = { heard = it }
        // An activity started with an empty intent carries no notification data, so the listener
        // must stay silent.
        RalsalioGameKit.handleMainActivityNotification(Robolectric.buildActivity(Activity::class.java, Intent()).setup().get())
        assertNull(heard)
        val tap = shadowOf(postedNotification().contentIntent).savedIntent
        // Reusing the saved tap intent reproduces the user opening the notification.
        RalsalioGameKit.handleMainActivityNotification(Robolectric.buildActivity(Activity::class.java, tap).setup().get())
        assertEquals(data, heard)
    }
}
