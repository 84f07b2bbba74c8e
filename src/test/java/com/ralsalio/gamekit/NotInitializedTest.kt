/*
 * Checks calls made before initialize in a fresh Robolectric run: the unread count falls back to
 * 0, and login and payment-package requests reject with the not-init message instead of throwing.
 */
package com.ralsalio.gamekit

import android.app.Activity
import com.ralsalio.gamekit.android.RalsalioGameKit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotInitializedTest {
    @Test
    fun callsBeforeInitialize() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(0, RalsalioGameKit.getCustomerUnreadQuantity())
        assertEquals("gamekit sdk not init", RalsalioGameKit.login(activity).awaitFailure().message)
        assertEquals("gamekit sdk not init", RalsalioGameKit.getPaymentPackages().awaitFailure().message)
    }
}
