/*
 * Pins down the two task queues. PromptTaskQueue runs INTERACTION tasks one at a time but starts a
 * FORCED task even while one is pending. It moves to the next INTERACTION task only when the
 * running one settles, even by rejection. SequentialTaskQueue runs its tasks once, in insertion
 * order, waiting on async ones. After a failure it rejects the remaining tasks and the queue with
 * the same error.
 */
package com.ralsalio.gamekit

import com.ralsalio.gamekit.tasking.PromptTaskQueue
import com.ralsalio.gamekit.tasking.PromptTaskQueue.TaskLevel
import com.ralsalio.gamekit.tasking.SequentialTaskQueue
import com.ralsalio.gamekit.utils.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TaskQueueTest {
    @Test
    fun promptQueueRunsAForcedTaskFirstAndMovesOnAfterARejection() {
        val queue = PromptTaskQueue()
        val ran = mutableListOf<String>()
        val first = Promise<Unit>()
        val forced = Promise<Unit>()
        var firstFailure: String? = null
        queue.executeAsyncTask(TaskLevel.INTERACTION) { ran += "first"; first }.otherwise { firstFailure = it.message }
        queue.executeAsyncTask(TaskLevel.INTERACTION) { ran += "second"; Promise<Unit>().apply { resolve(Unit) } }
        queue.executeAsyncTask(TaskLevel.FORCED) { ran += "forced"; forced }
        // forced starts at once although first is still pending, while second waits.
        assertEquals(listOf("first", "forced"), ran)
        forced.resolve(Unit)
        // Resolving forced does not release second, which still waits for first.
        assertEquals(listOf("first", "forced"), ran)
        // A rejected first still frees the queue, and its own promise passes the error back.
        first.reject(Throwable("failed"))
        assertEquals(listOf("first", "forced", "second"), ran)
        assertEquals("failed", firstFailure)
        // A task that throws instead of returning a promise rejects with the thrown message.
        queue.executeAsyncTask<Unit>(TaskLevel.INTERACTION) { throw IllegalStateException("no promise") }
            .otherwise { firstFailure = it.message }
        assertEquals("no promise", firstFailure)
    }

    @Test
    fun sequentialQueueRunsInOrderOnce() {
        val queue = SequentialTaskQueue()
        val ran = mutableListOf<Int>()
        val gate = Promise<Int>()
        queue.addTask { ran += 1 }
        queue.addAsyncTask { ran += 2; gate }
        queue.addTask { ran += 3 }
        var done = false
        queue.execute().then { done = true }
        // Task 3 waits until the async task's promise resolves.
        assertEquals(listOf(1, 2), ran)
        gate.resolve(2)
        assertEquals(listOf(1, 2, 3), ran)
        assertEquals(true, done)
        // A queue can be executed only once.
        assertThrows(IllegalStateException::class.java) { queue.execute() }
    }

    @Test
    fun sequentialQueueFailsTheRestAfterAFailure() {
        val queue = SequentialTaskQueue()
        val failures = mutableListOf<String?>()
        var ranAfter = false
        queue.addAsyncTask { Promise.rejectedPromise<Unit>(Throwable("boom")) }
        // This task never runs; its own promise rejects with the earlier failure, before the
        // queue's promise does.
        queue.addTask { ranAfter = true }.otherwise { failures += "rest ${it.message}" }
        queue.execute().otherwise { failures += "queue ${it.message}" }
        assertEquals(false, ranAfter)
        assertEquals(listOf("rest boom", "queue boom"), failures)
    }
}
