/*
 * Runs promise-returning tasks one at a time and lets a higher-level task jump ahead of the one
 * that is running. A new task is placed in blockQueue or executingQueue depending on how it
 * compares with the running task and with the first blocked task. matchExecuteTask always serves
 * executingQueue before it promotes the head of blockQueue. When a task's promise settles, it
 * calls next, which drops the head of executingQueue and dispatches again. Nothing here is
 * synchronized.
 */
package com.ralsalio.gamekit.tasking

import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface

class PromptTaskQueue {
    /**
     * Levels compare by enum declaration order, not by weight, so FORCED is the lower level and
     * outranks INTERACTION.
     */
    enum class TaskLevel(val weight: Int) {
        FORCED(0),
        INTERACTION(1),
    }

    enum class TaskStatus(val value: String) {
        EXECUTING("executing"),
        PENDING("pending"),
        FAILED("failed")
    }

    /**
     * Set when a new task outranks the running one, so that execute restarts dispatch even while
     * isExecuting is still true.
     */
    private var isForceDone = false

    /**
     * doTask moves status from PENDING to EXECUTING; reset puts it back to PENDING.
     */
    class PromptTask(var level: TaskLevel, var run: () -> Unit) {
        var status: TaskStatus = TaskStatus.PENDING
        fun reset() {
            status = TaskStatus.PENDING
        }
    }

    private var queue = mutableListOf<PromptTask>()
    private var blockQueue = mutableListOf<PromptTask>()

    private var executingQueue = mutableListOf<PromptTask>()
    private var isExecuting: Boolean = false
    private var currentTask: PromptTask? = null

    /**
     * 执行同步任务
     */
    fun <T> executeSyncTask(task: () -> T): T {
        // Runs immediately on the caller's thread, bypassing both queues.
        return task()
    }

    /**
     * 执行异步任务
     */
    fun <T> executeAsyncTask(
        level: TaskLevel,
        task: () -> PromiseInterface<T>
    ): PromiseInterface<T> {
        val result = Promise<T>()

        // The inner promise forwards its outcome to result; execute then dispatches if the queue
        // is idle or the new task preempted.
        addAsyncTask(level, task).takeDelegation(result)
        execute()

        return result
    }


    /**
     * 添加异步任务
     */
    private fun <T> addAsyncTask(
        level: TaskLevel,
        task: () -> PromiseInterface<T>
    ): PromiseInterface<T> {
        val result = Promise<T>()
        // A task body that throws is turned into a rejection, so eventually still runs and next
        // advances the queue.
        val promptTask = PromptTask(level) {
            // A task that throws instead of returning a promise rejects the caller's promise.
            (try { task() } catch (e: Throwable) { Promise.rejectedPromise(e) }).then { _, it ->
                result.resolve(it)
            }.otherwise { _, it ->
                result.reject(it)
            }.eventually {
                next()
            }
        }

        // With nothing running, the task waits in blockQueue. If it outranks the running task, as
        // a FORCED task arriving during an INTERACTION task does, it goes to the front of
        // executingQueue. If it only outranks the first blocked task, it joins the end of
        // executingQueue, ahead of everything blocked; otherwise it waits behind the blocked
        // tasks.
        if (currentTask != null) {
            if (promptTask.level < currentTask!!.level) {
                executingQueue.add(0, promptTask)
                isForceDone = true
            } else if (blockQueue.isNotEmpty()) {
                val firstBlocked = blockQueue.first()
                if (promptTask.level < firstBlocked.level) {
                    executingQueue.add(promptTask)
                } else {
                    blockQueue.add(promptTask)
                }
            } else {
                blockQueue.add(promptTask)
            }
        } else {
            blockQueue.add(promptTask)
        }

        return result
    }

    /**
     * 执行队列
     */
    private fun execute() {
        // 正在执行且未被高优先级任务打断时，不重复开始执行
        if (isExecuting && !isForceDone) {
            return
        }

        isForceDone = false
        isExecuting = true
        matchExecuteTask()
    }

    /**
     * 执行下个任务
     */
    private fun next() {
        // The finished task is taken to be the head of executingQueue.
        executingQueue.removeAt(0)
        currentTask = null

        matchExecuteTask()
    }


    /**
     * A task stays in executingQueue while it runs; only next removes it.
     */
    private fun matchExecuteTask() {
        if (executingQueue.isNotEmpty()) {
            doTask(executingQueue.first())
        } else if (blockQueue.isNotEmpty()) {
            val task = blockQueue.first()
            executingQueue.add(task)
            blockQueue.removeAt(0)
            doTask(task)
        } else {
            currentTask = null
            isExecuting = false
            // 全部完成
        }
    }

    /**
     * 执行任务方法
     */
    private fun doTask(task: PromptTask) {
        currentTask = task
        // An EXECUTING task is left as it is, so dispatching the running task again after a
        // preemption does not start it twice; any status other than PENDING skips to next.
        when (currentTask!!.status) {
            TaskStatus.EXECUTING -> {

            }
            TaskStatus.PENDING -> {
                try {
                    currentTask?.status = TaskStatus.EXECUTING
                    currentTask?.run?.invoke()
                } catch (e: Throwable) {
                    // A throw escaping run moves on to the next task.
                    next()
                }
            }
            else -> {
                next()
            }
        }
    }
}
