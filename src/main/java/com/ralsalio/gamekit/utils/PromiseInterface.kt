package com.ralsalio.gamekit.utils

/**
 * The result of an asynchronous SDK call. Callbacks added after the promise has settled run at
 * once; each call returns the promise itself, so callbacks can be chained.
 */
interface PromiseInterface<T> {
    /** Runs [callback] with the value when the promise resolves. */
    fun then(callback: (value: T) -> Unit): PromiseInterface<T>

    /** Runs [callback] with this promise and the value when the promise resolves. */
    fun then(callback: (promise: PromiseInterface<T>, value: T) -> Unit): PromiseInterface<T>

    /** Runs [callback] with the reason when the promise rejects. */
    fun otherwise(callback: (reason: Throwable) -> Unit): PromiseInterface<T>

    /** Runs [callback] with this promise and the reason when the promise rejects. */
    fun otherwise(callback: (promise: PromiseInterface<T>, reason: Throwable) -> Unit): PromiseInterface<T>

    /** Runs [callback] once the promise has settled either way. */
    fun eventually(callback: () -> Unit): PromiseInterface<T>

    /** Settles [other] the same way as this promise settles. */
    fun takeDelegation(other: Promise<T>): PromiseInterface<T>
}
