/*
 * Shows one button over an activity's content at its end edge, vertically centered, and removes it
 * again; show replaces any previous button.
 */
package com.ralsalio.gamekit.android.utils

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import java.lang.ref.WeakReference

/**
 * A button floating over an activity's content, at its right edge; one at a time.
 */
internal class FloatingButton(private val label: Int, private val onClick: (Activity) -> Unit) {
    /**
     * Weak, so the button does not keep a closed activity alive.
     */
    private var button: WeakReference<Button>? = null

    fun show(activity: Activity) {
        hide()
        val view = Button(activity)
        view.text = LanguageUtil.attachBaseContext(activity).getString(label)
        view.setOnClickListener { onClick(activity) }
        activity.addContentView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        button = WeakReference(view)
    }

    fun hide() {
        // Removes the button from whichever parent holds it, if the view still exists.
        button?.get()?.let { (it.parent as? ViewGroup)?.removeView(it) }
        button = null
    }
}
