/*
 * Checks the SDK's own screens: web pages opened with player and language, the survey gate,
 * floating and screen-record overlays, permission requests with an optional settings guide, and
 * the login loading dialog. launch takes the next activity the application started, checks its
 * class and builds it from that intent. Because nextStartedActivity removes the intent it returns,
 * each SDK call must start exactly the expected screen before the next launch. page then reads the
 * URL the web view loaded and compares its base, path and query with GameKitBridge.serverUrl, the
 * current player and the language.
 */
package com.ralsalio.gamekit

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.net.Uri
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import com.ralsalio.gamekit.android.RalsalioGameKit
import com.ralsalio.gamekit.android.activity.*
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.entities.AgreementType
import com.ralsalio.gamekit.globals.Language
import com.ralsalio.gamekit.stubs.GameKitServer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    // Shadow of the test application, whose started-activity list launch and the tests read.
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    private fun <T : Activity> launch(cls: Class<T>): T {
        val intent = app.nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    // Besides the given params, every page must carry playerId and lang; lang defaults to en
    // unless the test changed currentLanguage, and each query key doubles as the assertion's
    // failure message.
    private fun page(path: String, vararg params: Pair<String, String>, lang: String = "en") {
        // The web view is expected as the first child of the activity's content frame.
        val web = launch(GameKitWebActivity::class.java).findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val url = Uri.parse(shadowOf(web as WebView).lastLoadedUrl)
        // Scheme, authority and path are joined without the query, so for example serverUrl plus
        // web/agreement can be compared directly.
        assertEquals(GameKitBridge.serverUrl + path, "${url.scheme}://${url.authority}${url.path}")
        (params.toList() + ("playerId" to RalsalioGameKit.currentPlayer!!.id) + ("lang" to lang))
            .forEach { (key, value) -> assertEquals(key, value, url.getQueryParameter(key)) }
    }

    @Test
    fun pagesOpenWithPlayerAndLanguage() {
        // Loads the stub server's stored config, under which the survey at the end opens a page.
        GameKitServer.config = GameKitServer.data.getValue("config")
        val activity = signedIn()
        RalsalioGameKit.showAgreement(AgreementType.PRIVACY)
        page("web/agreement", "type" to "privacy")
        RalsalioGameKit.showFeedback(activity)
        page("web/feedback", "type" to "suggest")
        RalsalioGameKit.showCustomerService(activity)
        page("web/customer-service")
        RalsalioGameKit.showPlayerCenter(activity)
        page("web/player-center")
        // The language change applies to pages opened afterwards, so the survey URL must carry
        // lang=ru.
        RalsalioGameKit.currentLanguage = Language.RU
        RalsalioGameKit.showSurvey(activity, "lvl5")
        page("web/survey", "extensionParam" to "lvl5", lang = "ru")
    }

    @Test
    fun forbiddenSurveyToastsInSdkLanguage() {
        GameKitServer.config = buildJsonObject { put("isSurveyAllowed", false) }
        val activity = signedIn()
        RalsalioGameKit.currentLanguage = Language.RU
        RalsalioGameKit.showSurvey(activity, "lvl5")
        // The toast follows the SDK language set above, and no activity may be started.
        assertEquals("Эта функция сейчас недоступна", ShadowToast.getTextOfLatestToast())
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun floatingEntryOpensPlayerCenterAndHides() {
        val activity = signedIn()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        RalsalioGameKit.showFloatingEntry(activity)
        // The entry is added straight into the activity's content frame, which has no children
        // before.
        assertEquals(1, content.childCount)
        // Clicking the entry must open the player-center page.
        content.getChildAt(0).performClick()
        page("web/player-center")
        RalsalioGameKit.hideFloatingEntry()
        assertEquals(0, content.childCount)
    }

    @Test
    fun screenRecordControlAsksForCaptureAndHides() {
        val activity = initSdk()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        RalsalioGameKit.showScreenRecord(activity)
        // The control appears asynchronously, hence the idle loop.
        idleUntil { content.childCount == 1 }
        content.getChildAt(0).performClick()
        // A click must start an activity for result.
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)
        RalsalioGameKit.hideScreenRecord()
        idleUntil { content.childCount == 0 }
    }

    // Answers the permission screen's last request as if the user refused CAMERA, reusing the
    // request code it sent.
    private fun deny(): PermissionActivity = launch(PermissionActivity::class.java).also {
        it.onRequestPermissionsResult(shadowOf(it).lastRequestedPermission.requestCode, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
    }

    @Test
    fun permissionResolvesOrRejectsAfterGuide() {
        val activity = initSdk()
        // With CAMERA already granted, the request resolves once the permission screen is
        // launched, without any result callback.
        app.grantPermissions(CAMERA)
        val granted = RalsalioGameKit.requestPermission(activity, arrayOf(CAMERA))
        launch(PermissionActivity::class.java)
        granted.await()
        app.denyPermissions(CAMERA)
        // With isGuide false a denial rejects directly.
        val denied = RalsalioGameKit.requestPermission(activity, arrayOf(CAMERA), isGuide = false)
        deny()
        denied.awaitFailure()
        // With a guide, a denial shows a dialog with the given title and message; the positive
        // button opens the app's settings page, and the request still rejects.
        val guided = RalsalioGameKit.requestPermission(activity, arrayOf(CAMERA), true, arrayOf("Camera", "To scan"))
        deny()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Camera", shadowOf(dialog).title)
        assertEquals("To scan", shadowOf(dialog).message)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        guided.awaitFailure()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.nextStartedActivity.action)
    }

    @Test
    fun loginLoadingDialogIsCancelled() {
        val activity = initSdk()
        // The loading dialog must be visible while login is pending and dismissed once it settles.
        val login = RalsalioGameKit.login(activity)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        login.await()
        assertFalse(dialog.isShowing)
    }
}
