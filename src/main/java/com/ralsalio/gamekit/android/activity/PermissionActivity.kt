/*
 * startSelf passes the permissions, a [title, message] pair and whether to guide, and returns the
 * promise that done settles. onCreate asks only for the permissions not yet granted; the system's
 * answer in onRequestPermissionsResult resolves on a full grant, and otherwise shows the settings
 * guide or rejects. Every path ends in done, which settles the promise and finishes the activity.
 */
package com.ralsalio.gamekit.android.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.ralsalio.gamekit.R
import com.ralsalio.gamekit.android.utils.ActivityUtil
import com.ralsalio.gamekit.android.utils.LanguageUtil
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface

/**
 * Requests runtime permissions. Granted resolves; denied rejects, after a guide to the app's
 * settings when asked for.
 */
class PermissionActivity : Activity() {
    /**
     * Kept in a field because the system's answer comes in a later callback.
     */
    private var promise: Promise<Unit>? = null

    override fun attachBaseContext(newBase: Context) {
        // Wraps the context in the SDK's language, so the dialog's texts use it.
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        promise = ActivityUtil.takePromise(this) ?: return finish()
        val missing = intent.getStringArrayExtra(EXTRA_PERMISSIONS).orEmpty()
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // With everything already granted it resolves without showing any system prompt.
        if (missing.isEmpty()) done(null) else requestPermissions(missing.toTypedArray(), REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when {
            // An empty result, as when the request is interrupted, counts as a denial.
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED } -> done(null)
            intent.getBooleanExtra(EXTRA_GUIDE, false) -> showGuide()
            else -> done(Throwable("permission denied"))
        }
    }

    /** The game's [title, message] and a button to the app's settings. */
    private fun showGuide() {
        val content = intent.getStringArrayExtra(EXTRA_CONTENT).orEmpty()
        AlertDialog.Builder(this)
            .setTitle(content.getOrNull(0))
            .setMessage(content.getOrNull(1))
            .setPositiveButton(R.string.gamekit_go_settings) { _, _ ->
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener { done(Throwable("permission denied")) }
            .show()
    }

    private fun done(reason: Throwable?) {
        if (reason == null) promise?.resolve(Unit) else promise?.reject(reason)
        finish()
    }

    companion object {
        private const val REQUEST_CODE = 1
        private const val EXTRA_PERMISSIONS = "permissions"
        private const val EXTRA_CONTENT = "content"
        private const val EXTRA_GUIDE = "guide"

        fun startSelf(activity: Activity, permissions: Array<String>, content: Array<String>, isGuide: Boolean): PromiseInterface<Unit> =
            ActivityUtil.startForPromise(activity, Intent(activity, PermissionActivity::class.java)
                .putExtra(EXTRA_PERMISSIONS, permissions)
                .putExtra(EXTRA_CONTENT, content)
                .putExtra(EXTRA_GUIDE, isGuide))
    }
}
