/*
 * Tracks the activity in front and links each SDK activity to a promise: startForPromise stores
 * the promise under a new integer id and puts the id in the intent, since the promise object
 * itself cannot ride in an extra, and the started activity gets it back with takePromise. The
 * lifecycle callbacks keep current up to date once register has run.
 */
package com.ralsalio.gamekit.android.utils

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface
import java.lang.ref.WeakReference

/**
 * The activity in front (through the lifecycle callbacks GameKitBridge.preInit registers), the
 * loading dialog, and the SDK's activities that settle a promise when they are done.
 */
object ActivityUtil {
    private const val EXTRA_PROMISE = "gamekit_promise"
    /**
     * Weak, so this field does not keep a destroyed activity alive.
     */
    private var current: WeakReference<Activity>? = null
    private val pending = mutableMapOf<Int, Promise<*>>()
    /**
     * Ids start at 1, so the default 0 of a missing extra does not match any promise.
     */
    private var lastPromiseId = 0

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Both creation and resume set it, so the activity last created or resumed counts as
            // the one in front.
            current = WeakReference(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            current = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Cleared only when the destroyed activity is the tracked one.
            if (current?.get() === activity) current = null
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    internal fun register(application: Application) {
        current = null
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    fun getCurrentActivity(): Activity? = current?.get()

    /** Shows a plain spinner over [activity]; the caller cancels it. Null when the activity is finishing. */
    fun showLoadingDialog(activity: Activity): Dialog? {
        if (activity.isFinishing) return null
        return Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            setCancelable(false)
            show()
        }
    }

    /** Starts an SDK activity that settles the returned promise (see [takePromise]). */
    internal fun <T> startForPromise(activity: Activity, intent: Intent): PromiseInterface<T> {
        val promise = Promise<T>()
        val id = ++lastPromiseId
        pending[id] = promise
        activity.startActivity(intent.putExtra(EXTRA_PROMISE, id))
        return promise
    }

    /** The promise the activity was started for, once. */
    @Suppress("UNCHECKED_CAST")
    internal fun <T> takePromise(activity: Activity): Promise<T>? =
        pending.remove(activity.intent.getIntExtra(EXTRA_PROMISE, 0)) as Promise<T>?
}
