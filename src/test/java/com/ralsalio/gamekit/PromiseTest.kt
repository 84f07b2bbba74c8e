/*
 * Pins down how a Promise settles: the first resolve or reject wins and later ones are ignored,
 * callbacks added after settling still fire with the stored value, and a rejection is passed on to
 * a promise given to takeDelegation.
 */
package com.ralsalio.gamekit

import com.ralsalio.gamekit.utils.Promise
import org.junit.Assert.assertEquals
import org.junit.Test

class PromiseTest {
    @Test
    fun settlesOnceAndLateCallbacksStillFire() {
        val promise = Promise<Int>()
        val seen = mutableListOf<String>()
        promise.then { seen += "then $it" }.otherwise { seen += "otherwise" }.eventually { seen += "eventually" }
        promise.resolve(1)
        promise.resolve(2)
        promise.reject(Throwable("late"))
        promise.then { _, value -> seen += "late then $value" }.otherwise { seen += "late otherwise" }.eventually { seen += "late eventually" }
        // The late otherwise never runs because resolve(1) settled the promise, so on both passes
        // eventually follows then.
        assertEquals(listOf("then 1", "eventually", "late then 1", "late eventually"), seen)
    }

    @Test
    fun rejectionReachesTheDelegate() {
        val promise = Promise<Int>()
        val delegate = Promise<Int>()
        promise.takeDelegation(delegate)
        var reason: Throwable? = null
        delegate.then { reason = null }.otherwise { _, it -> reason = it }
        promise.reject(IllegalStateException("no"))
        // The resolve after the rejection is ignored, so the delegate keeps the rejection reason.
        promise.resolve(3)
        assertEquals("no", reason?.message)
    }
}
