/*
 * Holds a single Result behind a lock, together with a list of waiting callbacks. settle stores
 * the first result, takes the waiting callbacks out under the lock and runs them after releasing
 * it. listen either queues a callback or, if a result exists, runs it at once on the caller's
 * thread. Every then, otherwise, eventually and takeDelegation is listen filtered to success,
 * failure or both.
 */
package com.ralsalio.gamekit.utils

/**
 * A promise settled by its owner through [resolve] or [reject]. It settles once: later calls are
 * ignored. Callbacks run on the thread that settles it, or at once when it has already settled.
 */
class Promise<T> : PromiseInterface<T> {
    private var result: Result<T>? = null
    private val callbacks = mutableListOf<(Result<T>) -> Unit>()

    fun resolve(value: T) = settle(Result.success(value))

    fun reject(reason: Throwable) = settle(Result.failure(reason))

    private fun settle(settled: Result<T>) {
        val pending = synchronized(this) {
            // A second resolve or reject returns here, so the first result wins.
            if (result != null) return
            result = settled
            callbacks.toList().also { callbacks.clear() }
        }
        pending.forEach { it(settled) }
    }

    private fun listen(callback: (Result<T>) -> Unit): PromiseInterface<T> {
        val settled = synchronized(this) {
            // If the promise has not settled, the callback is queued and null is returned, so it
            // is not also run below.
            result ?: null.also { callbacks.add(callback) }
        }
        settled?.let(callback)
        return this
    }

    override fun then(callback: (value: T) -> Unit) = listen { it.onSuccess(callback) }

    override fun then(callback: (promise: PromiseInterface<T>, value: T) -> Unit) =
        listen { result -> result.onSuccess { callback(this, it) } }

    override fun otherwise(callback: (reason: Throwable) -> Unit) = listen { it.onFailure(callback) }

    override fun otherwise(callback: (promise: PromiseInterface<T>, reason: Throwable) -> Unit) =
        listen { result -> result.onFailure { callback(this, it) } }

    override fun eventually(callback: () -> Unit) = listen { callback() }

    override fun takeDelegation(other: Promise<T>) = listen { it.fold(other::resolve, other::reject) }

    companion object {
        /** A promise already rejected with [reason]. */
        fun <T> rejectedPromise(reason: Throwable): Promise<T> = Promise<T>().apply { reject(reason) }
    }
}
