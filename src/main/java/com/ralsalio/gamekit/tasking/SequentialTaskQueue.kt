/*
 * Runs queued tasks strictly in order once execute is called, and each task starts the next one
 * only when it finishes. A failure rejects that task's promise, every still-queued task's promise
 * and the overall execution promise, so later tasks never run.
 */
package com.ralsalio.gamekit.tasking

import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface

class SequentialTaskQueue {
    /**
     * run performs the task and advances the queue; fail only rejects the task's promise.
     */
    class SyncTask(
        val run: () -> Unit,
        val fail: (reason: Throwable) -> Unit
    ) {

    }

    private val queue = mutableListOf<SyncTask>()
    /**
     * Resolved when the queue empties, or rejected by the first failure.
     */
    private val executionPromise = Promise<Unit>()

    private var started = false

    /**
     * 添加同步任务
     */
    @Synchronized // 确保线程安全
    fun <T> addTask(task: () -> T): Promise<T> {
        val result = Promise<T>()
        // next is called from inside run, so consecutive sync tasks run through nested calls. If
        // task() throws, resolve is skipped and the catch in next fails this task and the rest.
        queue.add(SyncTask({
            result.resolve(task())
            next() // 执行下一个任务
        }, { reason ->
            result.reject(reason)
        }))

        return result
    }

    /**
     * 添加异步任务
     */
    @Synchronized
    fun <T> addAsyncTask(task: () -> PromiseInterface<T>): PromiseInterface<T> {
        val result = Promise<T>()
        queue.add(SyncTask({
            // If task() throws before returning a promise, the catch in next handles it.
            task().then { _, value ->
                result.resolve(value)
                next() // 等待异步任务完成并执行下一任务
            }.otherwise { _, throwable ->
                result.reject(throwable)

                failRest(throwable) // 让队列中剩余的任务全部失败
            }
        }, { reason ->
            result.reject(reason)
        }))

        return result
    }

    /**
     * 执行队列
     */
    fun execute(): PromiseInterface<Unit> {
        // A second call throws instead of running the queue again.
        if (started) {
            throw IllegalStateException("Queue is already started")
        }
        started = true

        next()
        return executionPromise
    }

    /**
     * 执行下个任务
     */
    private fun next() {
        if (queue.isEmpty()) {
            executionPromise.resolve(Unit) // 队列完成
        } else {
            val task = queue.first()
            queue.removeAt(0)
            try {
                task.run()
            } catch (throwable: Throwable) {
                task.fail(throwable)
                failRest(throwable) // 出现异常，执行失败回调
            }
        }
    }

    /**
     * 队列中需要被停止的任务及下面所有的任务阻断
     */
    private fun failRest(reason: Throwable) {
        queue.forEach {
            it.fail(reason)
        }
        executionPromise.reject(reason)
    }

}
