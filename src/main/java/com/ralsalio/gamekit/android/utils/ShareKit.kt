/*
 * Shares a batch of contents in order through a SequentialTaskQueue, where each content becomes
 * one task that returns a promise. Each platform case settles its own promise. The cloud client's
 * Facebook share passes on its outcome. The system share sheet resolves as soon as the chooser
 * starts. Other platforms resolve or reject depending on whether SocialSdk.share throws.
 */
package com.ralsalio.gamekit.android.utils

import android.app.Activity
import android.content.Intent
import com.ralsalio.gamekit.R
import com.ralsalio.gamekit.android.utils.cloud.CloudGame
import com.ralsalio.gamekit.entities.ShareContent
import com.ralsalio.gamekit.entities.SocialPlatform
import com.ralsalio.gamekit.stubs.SocialSdk
import com.ralsalio.gamekit.tasking.SequentialTaskQueue
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface

object ShareKit {
    /**
     * Shares each content on its platform, one after another: Facebook (through the cloud client
     * in a cloud game), VK, or the Android share sheet. Resolves when all are shared; the first
     * failure rejects.
     */
    fun share(activity: Activity, contents: Array<ShareContent>): PromiseInterface<Unit> {
        val queue = SequentialTaskQueue()
        contents.forEach { content -> queue.addAsyncTask { share(activity, content) } }
        return queue.execute()
    }

    private fun share(activity: Activity, content: ShareContent): PromiseInterface<Unit> {
        val result = Promise<Unit>()
        when {
            content.platform == SocialPlatform.FACEBOOK && CloudGame.isCloudGame ->
                CloudGame.shareToFacebook(content.link, content.image)
                    .then { result.resolve(Unit) }
                    .otherwise { result.reject(it) }
            content.platform == SocialPlatform.SYSTEM -> {
                // Text and link are joined with one space and nulls are skipped: text "Hi" with
                // link null gives "Hi", and both null give an empty string.
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, listOfNotNull(content.text, content.link).joinToString(" "))
                // The chooser title comes from a context in the SDK's language, not the device's.
                val title = LanguageUtil.attachBaseContext(activity).getString(R.string.gamekit_share)
                activity.startActivity(Intent.createChooser(send, title))
                result.resolve(Unit)
            }
            else -> runCatching { SocialSdk.share(activity, content.platform.platform, content) }
                .fold(result::resolve, result::reject)
        }
        return result
    }
}
