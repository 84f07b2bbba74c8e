package com.ralsalio.gamekit.android

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.media.projection.MediaProjectionManager
import android.os.Process

import com.ralsalio.gamekit.BackgroundEvents
import com.ralsalio.gamekit.R
import com.ralsalio.gamekit.WebURLKit
import com.ralsalio.gamekit.android.activity.GameKitFragmentBindActivity
import com.ralsalio.gamekit.android.activity.GameKitGetFriendsActivity
import com.ralsalio.gamekit.android.activity.GameKitWebActivity
import com.ralsalio.gamekit.android.activity.PermissionActivity
import com.ralsalio.gamekit.android.utils.ActivityUtil
import com.ralsalio.gamekit.android.utils.ClazzUtil
import com.ralsalio.gamekit.android.utils.FloatingButton
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.android.utils.KTPlayUtil
import com.ralsalio.gamekit.android.utils.LanguageUtil
import com.ralsalio.gamekit.android.utils.PlugUtil
import com.ralsalio.gamekit.android.utils.RewardedAdCallback
import com.ralsalio.gamekit.android.utils.ShareKit
import com.ralsalio.gamekit.android.utils.ToastUtil
import com.ralsalio.gamekit.android.utils.cloud.CloudGame
import com.ralsalio.gamekit.android.utils.cloud.entity.MicroDeviceInfo
import com.ralsalio.gamekit.android.utils.consent.ConsentConfig
import com.ralsalio.gamekit.entities.AgreementType
import com.ralsalio.gamekit.entities.ConnectPlatform
import com.ralsalio.gamekit.entities.Friend
import com.ralsalio.gamekit.entities.GameRole
import com.ralsalio.gamekit.entities.PlatformConnectionInfo
import com.ralsalio.gamekit.entities.Player
import com.ralsalio.gamekit.entities.RevealedPlatform
import com.ralsalio.gamekit.entities.SdkChannelInfo
import com.ralsalio.gamekit.entities.SdkReleaseInfo
import com.ralsalio.gamekit.entities.ShareContent
import com.ralsalio.gamekit.entities.SocialPlatform
import com.ralsalio.gamekit.entities.StoreProductInfo
import com.ralsalio.gamekit.entities.SurveyList
import com.ralsalio.gamekit.globals.Language
import com.ralsalio.gamekit.payment.entities.PackageSet
import com.ralsalio.gamekit.payment.entities.PurchaseResult
import com.ralsalio.gamekit.tracking.TrackingKit
import com.ralsalio.gamekit.utils.KTPlayInterface
import com.ralsalio.gamekit.utils.PlugInterface
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Main API class for the GameKit SDK, providing key development interfaces
 * Contains lifecycle methods, business methods, etc.
 */
object RalsalioGameKit {

    /**
     * Resolved once, on first access. Later changes inside GameKitBridge are not picked up here.
     */
    val backgroundEvents: BackgroundEvents by lazy { GameKitBridge.getBackgroundEvents() }

    /**
     * lazy caches the first result, including null. If the bridge has no TrackingKit on first
     * access, sandbox events stay off for the life of the process.
     */
    val trackingKit : TrackingKit? by lazy { GameKitBridge.getTrackingKit() }

    /**
     * KTPlayUtil instance containing interfaces for other SDK interactions.
     */
    val ktPlay: KTPlayInterface = KTPlayUtil()

    /**
     * Plugin class for querying plug-in status.
     */
    val plug: PlugInterface = PlugUtil()

    /**
     * Every read logs "get_player_info". The login guards below read this property, so calls such
     * as switchAccount or showSurvey log that event too.
     */
    val currentPlayer: Player?
        get() {
            trackingKit?.logSandboxEvent("get_player_info")
            return GameKitBridge.getGameKitCore()?.currentPlayer
        }

    var currentLanguage: Language
        get() {
            // The bridge language is read twice, once for the log and once for the return.
            trackingKit?.logSandboxEvent("current_language", mapOf("currentLanguage" to GameKitBridge.currentLanguage.lang))
            return GameKitBridge.currentLanguage
        }
        set(language) {
            // The setter writes straight through without logging.
            GameKitBridge.currentLanguage = language
        }

    val releaseInfo: SdkReleaseInfo
        get() = SdkReleaseInfo

    var purchasedReachedLevelMoney: Double
        get() = GameKitBridge.purchasedReachedLevelMoney
        set(value) {
            // The value is stored as given, with no range check.
            GameKitBridge.purchasedReachedLevelMoney = value
        }

    /**
     * Pre-initializes the GameKit SDK.
     *
     * This method should be called before any other methods of the GameKit SDK.
     * It sets up the SDK with the necessary configurations including the application context,
     * sandbox mode, and application language.
     *
     * @param application The Application object of the current activity.
     * @param isSandbox Indicates whether the SDK should run in sandbox mode. Defaults to false.
     * @param language The language of the application as a `Language` enum.
     */
    fun preInitialize(application: Application, isSandbox: Boolean = false, language: Language) {
        // Unlike initialize, isSandbox defaults to false here.
        GameKitBridge.preInit(application, isSandbox, language)
    }

    /**
     * Initializes the GameKit SDK.
     *
     * This method should be called before any other methods of the GameKit SDK.
     * It uses the basic configurations set up by the `preInitialize` method and performs additional
     * initialization steps required for the SDK to function properly.
     *
     * @param application The Application object of the current activity.
     * @param isSandbox Indicates whether the SDK should run in sandbox mode.
     * @param language The language of the application as a `Language` enum.
     * @param consentConfig The configuration for consent management.
     */
    fun initialize(application: Application, isSandbox: Boolean, language: Language, consentConfig: ConsentConfig? = null) {
        // consentConfig may be null and is forwarded as is.
        GameKitBridge.init(application, isSandbox, language, consentConfig)
    }

    private fun isCurrentProcess(application: Application): Boolean {
        val currentPId = Process.myPid()
        val manager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // This returns true only when an entry has this pid and a name equal to the package name.
        // A secondary process with a suffixed name yields false.
        for (process in manager.runningAppProcesses) {
            // This prints every running process name.
            println("[GameKit]================${process.processName}")
            if (process.pid == currentPId && process.processName != null
                && process.processName == application.packageName
            ) {
                return true
            }
        }
        println("[GameKit]================not found current process")
        return false
    }

    /**
     * This method should be called in the first activity's onCreate for some initialization.
     */
    fun onFirstActivityCreated() {
        GameKitBridge.onFirstActivityCreated()
    }

    /**
     * Enables or disables the debug mode of the SDK.
     */
    fun setDebug(isDebug : Boolean) {
        GameKitBridge.setDebug(isDebug)
    }


    /**
     * Displays the player center UI.
     *
     * This method triggers the display of the player center UI, where players can manage their account,
     * view statistics, change settings, and perform other account-related actions.
     *
     * @param activity the Activity that triggers the player center UI.
     */
    fun showPlayerCenter(activity: Activity) {
        // Without a logged-in player this returns silently, without logging or showing anything.
        if (currentPlayer == null) return
        trackingKit?.logSandboxEvent("show_player_center")
        GameKitBridge.showPlayerCenter(activity)
    }

    /**
     * Shows a specific type of agreement.
     *
     * This method is used to display agreements such as the Terms of Service or Privacy Policy.
     * The specific type of agreement to display is determined by the AgreementType enum.
     *
     * @param type The type of agreement to be displayed, defined by the AgreementType enum.
     */
    fun showAgreement(type: AgreementType) {
        GameKitBridge.showAgreement(type)
    }

    /**
     * Shows all floating entries in the game, including but not limited to the player center UI and other various entries.
     * @param activity the Activity of the entry points
     */
    fun showFloatingEntry(activity: Activity) {
        trackingKit?.logSandboxEvent("floating_entry_show")
        GameKitBridge.showFloatingEntry(activity)
    }

    /**
     * Hides all floating entries in the game, including but not limited to the player center UI and other various entries.
     */
    fun hideFloatingEntry() {
        trackingKit?.logSandboxEvent("floating_entry_hide")
        GameKitBridge.hideFloatingEntry()
    }

    /**
     * Sign-in
     *
     * @param activity The activity from which the sign-in function is initiated.
     * @return PromiseInterface<Player>
     *
     */
    fun login(activity: Activity): PromiseInterface<Player> {
        // The dialog is shown before the cloud check, so in a cloud game it stays up while waiting
        // for the client and during login. It is cancelled in eventually, on both success and
        // failure.
        val dialog = ActivityUtil.showLoadingDialog(activity)
        return if (CloudGame.isCloudGame) {
            // A separate promise is returned because login cannot start until
            // runWhenClientPrepared fires. The bridge's result is forwarded into it.
            val promise = Promise<Player>()
            CloudGame.runWhenClientPrepared {
                GameKitBridge.login(activity)
                    .then { promise.resolve(it) }
                    .otherwise { promise.reject(it) }
                    .eventually {
                        dialog?.cancel()
                    }
            }
            promise
        } else {
            // Outside cloud games the bridge promise is returned as is. The dialog cleanup is
            // attached before handing it back.
            val result = GameKitBridge.login(activity)
            result.eventually {
                dialog?.cancel()
            }
            result
        }
    }


    /**
     * Sign-in (force the channel login interface to pop up)
     *
     * @param activity The activity from which the sign-in function is initiated.
     * @return PromiseInterface<Player>
     *
     */
    fun relogin(activity: Activity): PromiseInterface<Player> {
        val dialog = ActivityUtil.showLoadingDialog(activity)
        return if (CloudGame.isCloudGame) {
            val promise = Promise<Player>()
            CloudGame.runWhenClientPrepared {
                // Passing true forces the channel login UI instead of reusing an existing session.
                GameKitBridge.login(activity, true)
                    .then { promise.resolve(it) }
                    .otherwise { promise.reject(it) }
                    .eventually {
                        dialog?.cancel()
                    }
            }
            promise
        } else {
            val result = GameKitBridge.login(activity, true)
            result.eventually {
                dialog?.cancel()
            }
            result
        }
    }

    /**
     * User accounts can switch between each other.
     *
     * This method can only be used if the user is already logged in.
     */
    fun switchAccount(): PromiseInterface<Player> {
        if (currentPlayer == null) {
            // The promise is rejected without calling the bridge, so switching needs an existing
            // session.
            return Promise.rejectedPromise<Player>(Throwable("not login"))
        }
        return GameKitBridge.switchAccount()
    }

    /**
     * Fetches a catalog of products based on provided product IDs.
     *
     * This method retrieves a catalog of products from the platform based on the given list of product IDs.
     * Returns a Promise that resolves to a list of product details.
     *
     * @param productIds Product set ID
     * @return Promise<List<StoreProductInfo>> representing the asynchronous fetching operation, resolving to a list of product details
     */
    fun fetchProductCatalog(productIds: List<String>): PromiseInterface<List<StoreProductInfo>> {
        // The list is logged in its toString form, for example ["a", "b"] becomes "[a, b]".
        trackingKit?.logSandboxEvent("fetch_product_catalog", mapOf("productIds" to productIds.toString()))
        return GameKitBridge.fetchProductCatalog(productIds)
    }

    /**
     * Get Payment Package
     *
     * @return PromiseInterface<PackageSet>
     */
    fun getPaymentPackages(): PromiseInterface<PackageSet> {
        return GameKitBridge.getPackage()
    }

    /**
     * Initiates a payment process.
     *
     * This method starts the payment process for a specified product.
     * It returns a promise that resolves to the result of the payment.
     *
     * @param productId The ID of the product to be purchased.
     * @param extensionParam custom information
     * @return A promise that resolves to the result of the purchase.
     */
    fun purchase(productId: String, extensionParam: String?): PromiseInterface<PurchaseResult> {
        return GameKitBridge.purchase(productId, extensionParam)
    }

    /**
     * Connects the current player to an account of the given platform.
     *
     * @param activity The Activity context needed to start the binding process.
     * @param platform The platform to connect to.
     * @return A PromiseInterface&lt;Player&gt; that will resolve to the player
     *         upon successful binding or reject with an error.
     */
    fun connect(activity: Activity, platform: ConnectPlatform): PromiseInterface<Player> {
        if (currentPlayer == null) {
            // The login check comes first, so no "bind" event is logged for anonymous calls.
            return Promise.rejectedPromise<Player>(Throwable("not login"))
        }
        trackingKit?.logSandboxEvent("bind", mapOf("platform" to platform.platform))
        return GameKitFragmentBindActivity.bind(activity, platform)
    }

    /**
     * Fetch friends from a social media platform.
     *
     * This method retrieves a list of friends from the specified social media platform.
     * It returns a Promise that resolves to a list of friends.
     *
     * @param platform The social media platform to fetch friends from.
     * @return A PromiseInterface that resolves to a list of friends or rejects with an error.
     */
    fun fetchFriends(platform: SocialPlatform): PromiseInterface<List<Friend>> {
        trackingKit?.logSandboxEvent("fetch_friends", mapOf("platform" to platform.platform))
        // Only FACEBOOK and VK are handled. Any other platform is rejected after the event has
        // already been logged.
        return when(platform) {
            SocialPlatform.FACEBOOK -> {
                // This uses the current foreground activity, not one passed in. When there is
                // none, the promise rejects rather than throwing.
                ActivityUtil.getCurrentActivity()?.let { activity ->
                    GameKitGetFriendsActivity.startSelf(activity, SocialPlatform.FACEBOOK)
                } ?: Promise.rejectedPromise(Throwable("current activity is null"))
            }
            SocialPlatform.VK -> {
                ActivityUtil.getCurrentActivity()?.let { activity ->
                    GameKitGetFriendsActivity.startSelf(activity, SocialPlatform.VK)
                } ?: Promise.rejectedPromise(Throwable("current activity is null"))
            }
            else -> Promise.rejectedPromise(Throwable("Unsupported platform"))
        }
    }

    /**
     * Open feedback.
     *
     * @param activity The activity from which to open the feedback
     */
    fun showFeedback(activity: Activity) {
        trackingKit?.logSandboxEvent("show_feedback")
        // The empty second argument is passed to WebURLKit.feedback as is.
        GameKitWebActivity.startSelf(activity, WebURLKit.feedback(WebURLKit.FeedbackType.SUGGEST, ""))
    }

    /**
     * Open customer service.
     *
     * @param activity The activity from which to open the customer service
     */
    fun showCustomerService(activity: Activity) {
        trackingKit?.logSandboxEvent("show_customer_service")
        GameKitWebActivity.startSelf(activity,WebURLKit.getCustomerServiceUrl())
    }

    fun getCustomerUnreadQuantity(): Int {
        // getTipsNumber is called twice. The logged value is null when the core is missing, while
        // the return value falls back to 0.
        trackingKit?.logSandboxEvent("customer_unread_quantity", mapOf("unreadQuantity" to GameKitBridge.getGameKitCore()?.getTipsNumber()))
        return GameKitBridge.getGameKitCore()?.getTipsNumber() ?: 0
    }

    /**
     * Show the in-game survey page
     *
     * @param activity The activity from which to open the survey
     * @param extensionParam custom information
     */
    fun showSurvey(activity: Activity, extensionParam : String?) {
        // Without a logged-in player this returns silently.
        if (currentPlayer == null) return
        trackingKit?.logSandboxEvent("show_survey", mapOf("extensionParam" to extensionParam))
        // If the core or its remote config is null, nothing is shown and nothing is reported back.
        GameKitBridge.getGameKitCore()?.let {
            it.remoteGameConfig?.let { cfg ->
                if (cfg.isSurveyAllowed != true) {
                    ActivityUtil.getCurrentActivity()?.let { act ->
                        ToastUtil.showL(LanguageUtil.attachBaseContext(act.baseContext).getString(R.string.gamekit_function_not_on))
                    }
                    return
                }
                // A null extensionParam becomes an empty string for the URL.
                GameKitWebActivity.startSelf(activity, WebURLKit.surveyUrl(extensionParam ?:""))
            }
        }
    }

    fun getSurveyList() : SurveyList? {
        trackingKit?.logSandboxEvent("survey_list")
        return GameKitBridge.getGameKitCore()?.surveyList
    }


    /**
     * Retrieves information about the SDK channel.
     *
     * This function returns the SdkChannelInfo containing details about the SDK channel,
     * such as channel code, channel name, current language, and login channel.
     *
     * @return The SdkChannelInfo object containing details about the SDK channel.
     */
    fun getSdkChannelInfo(): SdkChannelInfo {
        trackingKit?.logSandboxEvent("get_sdk_channel_info")
        // The SdkChannelInfo object itself is returned, not a copy.
        return SdkChannelInfo
    }

    /**
     * Shares content on one or more social platforms.
     *
     * This method shares given `ShareContent` instances to the specified platforms.
     * It returns a Promise that resolves when the sharing process is completed.
     *
     * @param activity the activity from which the sharing is initiated
     * @param shareContents An array of `ShareContent` to be shared. Each `ShareContent` can specify different content (image, text & link) and target platforms.
     *
     * @return A PromiseInterface<Unit> that will resolve upon successful sharing or reject with an error.
     */
    fun share(activity: Activity, shareContents: Array<ShareContent>): PromiseInterface<Unit> {
        // An empty array is rejected before anything is logged or shared.
        if (shareContents.isEmpty()) {
            return Promise.rejectedPromise(Throwable("shareContents cannot be empty"))
        }
        val map = mutableMapOf<String, String?>()
        shareContents.forEach {
            // Keyed by platform name, so when two contents target the same platform only the last
            // one is logged. All of them are still shared.
            map[it.platform.platform] = it.toString()
        }
        trackingKit?.logSandboxEvent("share", map)
        return ShareKit.share(activity, shareContents)
    }

    /**
     * Sets the game role info for output to the business side.
     * @param roleID The role ID.
     * @param roleName The role name.
     * @param serverID The server ID.
     * @param serverName The server name.
     * @param serverType The server type.
     * @param level The level.
     * @param vipLevel The VIP level.
     * @param coins The gold coins.
     */
    fun setGameRole(roleID: String, roleName: String, serverID: String, serverName: String, serverType: GameRole.ServerType, level: Int, vipLevel: Int, coins: Int) {
        // This is a no-op when the core is absent.
        GameKitBridge.getGameKitCore()?.setGameRole(roleID, roleName, serverID, serverName, serverType, level, vipLevel, coins)
    }

    /**
     * Shows a rewarded advert (video)
     *
     * This method displays an advertisement to the user specified by adName.
     * The callback provides status updates on whether the ad was successfully shown or dismissed.
     *
     * @param adName The name of the advertisement to be shown.
     * @param extensionParam custom information
     * @param callback A callback to be notified about the ad's status.
     */
    fun showRewardedAd(adName: String, extensionParam : String?, callback: RewardedAdCallback) {
        // Without a logged-in player this returns silently, and the callback is never invoked.
        if (currentPlayer == null) return
        trackingKit?.logSandboxEvent("show_rewarded_ad", mapOf("adName" to adName, "extensionParam" to extensionParam))
        // The ad class is looked up by reflection, so this compiles without the ad module.
        // "$Companion" targets the companion object's class. The type array must match the
        // argument order. The current activity may be null and is passed through unchanged.
        ClazzUtil.invokeStaticMethod("com.ralsalio.gamekit.support.AdmobUtil\$Companion",
            "createAndLoadRewardedAd",
            arrayOf<Any?>(adName, extensionParam, ActivityUtil.getCurrentActivity(), callback),
            arrayOf(String::class.java, String::class.java, Activity::class.java, RewardedAdCallback::class.java))
    }

    /**
     * Fetches the list of game roles associated with the current player.
     *
     * @return A promise that resolves to a list of game roles.
     */
    fun fetchGameRoleList(): PromiseInterface<List<GameRole>> {
        return GameKitBridge.fetchGameRoleList()
    }

    /**
     * Request a rights applied to the system in runtime that required a user authorization.
     *
     * @param activity
     * @param permission
     * @param isGuide direct to system settings, default to enter guide
     * @param content needed when isGuide == true
     *
     * @return A promise when authorization completion callback.
     */
    fun requestPermission(activity: Activity, permission: Array<String>,
                          isGuide: Boolean = true,
                          content: Array<String> = arrayOf()): PromiseInterface<Unit> {
        // PermissionActivity takes content before isGuide, unlike this method's parameter order.
        return PermissionActivity.startSelf(activity, permission, content, isGuide)
    }

    /**
     * Display video recording UI
     * @param activity: Context.
     */
    fun showScreenRecord(activity: Activity) {
        // Each call creates a new scope that is not tied to any lifecycle. This hops to the main
        // thread, so callers may be on any thread, but it returns before the UI is shown.
        CoroutineScope(Dispatchers.Main).launch {
            showScreenRecordBody(activity)
        }
    }

    /**
     * Hide recording UI
     *
     */
    fun hideScreenRecord() {
        // Same main-thread hop as showScreenRecord. It returns before the UI is hidden.
        CoroutineScope(Dispatchers.Main).launch {
            hideScreenRecordBody()
        }
    }

    /**
     * The recording control: a floating button that asks for the device's screen capture.
     */
    private val screenRecordButton = FloatingButton(R.string.gamekit_screen_record) { activity ->
        val manager = activity.getSystemService(MediaProjectionManager::class.java)
        activity.startActivityForResult(manager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST)
    }
    private const val SCREEN_CAPTURE_REQUEST = 0x5243

    private fun showScreenRecordBody(activity: Activity) = screenRecordButton.show(activity)

    private fun hideScreenRecordBody() = screenRecordButton.hide()

    fun showAppReview(inApp: Boolean) {
        GameKitBridge.showAppReview(inApp)
    }

    fun showAppDetail() {
        GameKitBridge.showAppDetail()
    }

    /**
     * This function retrieves the list of SocialPlatforms that a player has connected to their game.
     *
     * @return A [PromiseInterface] that resolves to a list of [RevealedPlatform]s. Each [RevealedPlatform] represents a social platform a player has connected with their game.
     *
     * The returned list includes each [RevealedPlatform] object revealed in the [PlatformConnectionInfo]. If no platforms are found, an empty list is returned.
     * The promise is rejected if no player is logged in.
     *
     * Usage:
     * ```
     * fetchConnectedPlatforms().then { platforms ->
     *     platforms.forEach { platform ->
     *         println("Connected platform: $platform")
     *     }
     * }.otherwise { error ->
     *     println("Error retrieving connected platforms: $error")
     * }
     * ```
     */
    fun fetchConnectedPlatforms() : PromiseInterface<List<RevealedPlatform>> {
        // The promise is rejected with "not login" before the core is touched.
        if (currentPlayer == null) {
            return Promise.rejectedPromise(Throwable("not login"))
        }
        val promise = Promise<List<RevealedPlatform>>()
        GameKitBridge.getGameKitCore()?.let {
            it.fetchConnectedPlatforms()
                .then {
                    // Only the platform of each connection is kept. An empty result resolves to an
                    // empty list.
                    val platforms = arrayListOf<RevealedPlatform>()
                    it.forEach { platform ->
                        platforms.add(platform.platform)
                    }
                    promise.resolve(platforms)
                }
                .otherwise {
                    promise.reject(it)
                }
        } ?: run {
            // Reached when the core is absent even though currentPlayer was non-null, which can't
            // happen because currentPlayer reads through the same core.
            promise.reject(Throwable("gamekit sdk not init"))
        }
        return promise
    }

    fun setupCloudGame(application: Application, completed: (microDeviceInfo: MicroDeviceInfo) -> Unit) {
        GameKitBridge.setupCloudGame(application, completed)
    }

    fun runCloudGamePrepared(activity: Activity, completed: (microDeviceInfo: MicroDeviceInfo) -> Unit) {
        val dialog = ActivityUtil.showLoadingDialog(activity)
        // The dialog is cancelled only after completed returns.
        CloudGame.runWhenClientPrepared {
            completed(it)
            dialog?.cancel()
        }
    }

    //region Push
    fun handleMainActivityNotification(mainActivity: Activity) {
        // The named argument picks the activity overload. The Firebase path below passes the
        // message map instead.
        GameKitBridge.handleNotification(mainActivity = mainActivity)
    }

    fun handleFirebaseReceivedNotification(messageData: Map<String, String>) {
        GameKitBridge.handleNotification(messageData)
    }
    //endregion
}
