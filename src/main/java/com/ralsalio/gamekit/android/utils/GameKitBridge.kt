/*
 * Holds the SDK's global state and runs the calls RalsalioGameKit forwards. preInit stores the
 * application and starts activity tracking; init then adds the consent and makes a GameKitCore,
 * and calls that need the core reject with "gamekit sdk not init" until then. Login resumes the
 * saved session or falls back to the channel sign-in; purchase chains server and store steps
 * through a SequentialTaskQueue; push messages become notifications whose data comes back through
 * BackgroundEvents.
 */
package com.ralsalio.gamekit.android.utils

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.pm.PackageManager
import android.os.Bundle
import com.ralsalio.gamekit.BackgroundEvents
import com.ralsalio.gamekit.GameKitCore
import com.ralsalio.gamekit.R
import com.ralsalio.gamekit.WebURLKit
import com.ralsalio.gamekit.android.activity.GameKitWebActivity
import com.ralsalio.gamekit.android.payment.GameKitBilling
import com.ralsalio.gamekit.android.utils.cloud.CloudGame
import com.ralsalio.gamekit.android.utils.cloud.entity.MicroDeviceInfo
import com.ralsalio.gamekit.android.utils.consent.ConsentConfig
import com.ralsalio.gamekit.entities.AgreementType
import com.ralsalio.gamekit.entities.ConnectPlatform
import com.ralsalio.gamekit.entities.GameRole
import com.ralsalio.gamekit.entities.Player
import com.ralsalio.gamekit.entities.StoreProductInfo
import com.ralsalio.gamekit.globals.Language
import com.ralsalio.gamekit.logging.merror
import com.ralsalio.gamekit.payment.entities.PackageSet
import com.ralsalio.gamekit.payment.entities.PackageType
import com.ralsalio.gamekit.payment.entities.PayOrder
import com.ralsalio.gamekit.payment.entities.PaymentEvent
import com.ralsalio.gamekit.payment.entities.PurchaseResult
import com.ralsalio.gamekit.payment.entities.PurchaseStatus
import com.ralsalio.gamekit.payment.exceptions.CheckDeliveryResultFailReason
import com.ralsalio.gamekit.payment.exceptions.OperationCancelReason
import com.ralsalio.gamekit.payment.exceptions.UnknownReason
import com.ralsalio.gamekit.payment.exceptions.VerifyOrderFailReason
import com.ralsalio.gamekit.support.CloudGoogleBilling
import com.ralsalio.gamekit.tasking.SequentialTaskQueue
import com.ralsalio.gamekit.tracking.TrackingKit
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface

/**
 * What RalsalioGameKit's calls run through: the SDK's settings, its GameKitCore, the store's
 * billing and the screens that need no promise.
 */
object GameKitBridge {
    /**
     * Set by preInit; metaData, serverUrl and the notifications read it, so they throw before the
     * first preInit.
     */
    internal lateinit var application: Application
        private set

    var isDebug = false
        private set

    /**
     * Sent as the lang parameter of every web page's URL.
     */
    var currentLanguage: Language = Language.EN

    /** An order paying at least this much logs a tracking event. */
    var purchasedReachedLevelMoney: Double = 0.0

    /**
     * Null until init; each init makes a new one, which starts a new config fetch.
     */
    private var gameKitCore: GameKitCore? = null
    /**
     * Present only in sandbox mode, so tracking events are dropped otherwise.
     */
    private var trackingKit: TrackingKit? = null
    private val backgroundEvents = BackgroundEvents()

    /** The store; setupCloudGame registers the cloud game's. */
    internal var billing: GameKitBilling? = null

    /** The consent the game gave at init; the ad module reads it. */
    internal var consentConfig: ConsentConfig? = null
        private set

    /**
     * Clicking opens the player center over the activity the button was shown on.
     */
    private val floatingEntry = FloatingButton(R.string.gamekit_player_center) { showPlayerCenter(it) }
    /**
     * Counts notifications in this process, giving each its own notify id and request code.
     */
    private var notificationId = 0

    /** The SDK's server, from the manifest's setting. */
    internal val serverUrl: String
        get() = metaData("com.ralsalio.gamekit.SERVER_URL") ?: error("com.ralsalio.gamekit.SERVER_URL is not set")

    fun getBackgroundEvents() = backgroundEvents

    fun getTrackingKit() = trackingKit

    fun getGameKitCore() = gameKitCore

    /** A meta-data setting of the application's manifest. */
    internal fun metaData(key: String): String? = application.packageManager
        .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA).metaData?.getString(key)

    fun preInit(application: Application, isSandbox: Boolean, language: Language) {
        // Registering only for a new Application keeps the lifecycle callbacks from being added
        // twice; a repeated call with the same one just updates the language and tracking.
        if (!this::application.isInitialized || this.application !== application) {
            this.application = application
            ActivityUtil.register(application)
        }
        currentLanguage = language
        // Each call replaces the tracking kit, with a new one in sandbox mode and none otherwise.
        trackingKit = if (isSandbox) TrackingKit() else null
    }

    fun init(application: Application, isSandbox: Boolean, language: Language, consentConfig: ConsentConfig?) {
        // Runs preInit itself, so init alone sets everything up.
        preInit(application, isSandbox, language)
        this.consentConfig = consentConfig
        gameKitCore = GameKitCore(application)
    }

    /** Makes the push notifications' channel, so that it is there before the first one. */
    fun onFirstActivityCreated() {
        // Creating a channel whose id already exists keeps it and only updates its name, so
        // calling this again does no harm.
        createNotificationChannel()
    }

    fun setDebug(isDebug: Boolean) {
        this.isDebug = isDebug
    }

    fun showPlayerCenter(activity: Activity) {
        // The URL is built now, so it carries the player signed in at this moment.
        GameKitWebActivity.startSelf(activity, WebURLKit.playerCenterUrl())
    }

    fun showAgreement(type: AgreementType) {
        // Uses the activity in front; with none it only logs.
        ActivityUtil.getCurrentActivity()?.let { GameKitWebActivity.startSelf(it, WebURLKit.agreementUrl(type)) }
            ?: merror("showAgreement: current activity is null")
    }

    fun showFloatingEntry(activity: Activity) = floatingEntry.show(activity)

    fun hideFloatingEntry() = floatingEntry.hide()

    //region Account
    /**
     * Resumes the saved session at the server, unless [force]; else (or when it has expired) signs
     * in through the channel: Google in a cloud game, otherwise this device's guest account.
     */
    fun login(activity: Activity, force: Boolean = false): PromiseInterface<Player> {
        val core = gameKitCore ?: return notInit()
        // Example: with force, or with no saved session, it goes to the channel at once; otherwise
        // it resumes, and any failure of the resume, an expired session or a network error alike,
        // falls back to the channel.
        if (force || core.savedSession == null) return channelLogin(core)
        val promise = Promise<Player>()
        core.resumeSession()
            .then { promise.resolve(it) }
            .otherwise { channelLogin(core).takeDelegation(promise) }
        return promise
    }

    /** Drops the session and signs in anew through the channel. */
    fun switchAccount(): PromiseInterface<Player> {
        val core = gameKitCore ?: return notInit()
        // Clearing the saved session first also makes the next login without force go to the
        // channel.
        core.signOut()
        return channelLogin(core)
    }

    private fun channelLogin(core: GameKitCore): PromiseInterface<Player> {
        // Outside a cloud game the device's guest account is used; in one, the cloud client's
        // Google account id is sent to the server as a GOOGLE platform login.
        if (!CloudGame.isCloudGame) return core.guestLogin()
        val promise = Promise<Player>()
        CloudGame.googleLogin()
            .then { core.platformLogin(ConnectPlatform.GOOGLE.platform, it.id).takeDelegation(promise) }
            .otherwise { promise.reject(it) }
        return promise
    }

    fun fetchGameRoleList(): PromiseInterface<List<GameRole>> = gameKitCore?.fetchGameRoleList() ?: notInit()
    //endregion

    //region Store
    fun setupCloudGame(application: Application, completed: (microDeviceInfo: MicroDeviceInfo) -> Unit) {
        // The cloud billing is set before setup starts, so it is in place even before completed
        // runs.
        billing = CloudGoogleBilling()
        CloudGame.setup(application, completed)
    }

    fun getPackage(): PromiseInterface<PackageSet> = gameKitCore?.getPackage() ?: notInit()

    fun fetchProductCatalog(productIds: List<String>): PromiseInterface<List<StoreProductInfo>> =
        billing?.getAppStoreProductInfo(productIds) ?: Promise.rejectedPromise(Throwable("no store billing"))

    /**
     * The server makes the order; the store takes the payment; the server verifies it; the store
     * consumes (or, for a subscription, acknowledges) it; the server checks its delivery. A failed
     * verification or delivery check asks the player, through the billing, whether to try again.
     */
    fun purchase(productId: String, extensionParam: String?): PromiseInterface<PurchaseResult> {
        // Each precondition rejects at once, before any order is made at the server.
        val core = gameKitCore ?: return notInit()
        if (core.currentPlayer == null) return Promise.rejectedPromise(Throwable("not login"))
        val billing = billing ?: return Promise.rejectedPromise(Throwable("no store billing"))
        // Set by the first task's callback; later steps read it, so they must not run before that
        // callback, or they throw UninitializedPropertyAccessException.
        lateinit var order: PayOrder
        val queue = SequentialTaskQueue()
        fun <T> step(event: PaymentEvent, task: () -> PromiseInterface<T>) {
            // A step reports its event to the billing only when it succeeds.
            queue.addAsyncTask(task).then { billing.onProcessEvent(event, order) }
        }
        queue.addAsyncTask { core.createOrder(productId, extensionParam) }.then {
            order = it
            billing.onProcessEvent(PaymentEvent.ORDER_CREATED, it)
        }
        step(PaymentEvent.STORE_PURCHASED) {
            val paid = Promise<Unit>()
            billing.startStorePurchase(order)
                .then {
                    // Any status but these two rejects with UnknownReason naming the status.
                    when (it.channelPurchaseStatus) {
                        PurchaseStatus.PURCHASED -> paid.resolve(Unit)
                        PurchaseStatus.CANCELLED -> paid.reject(OperationCancelReason("purchase cancelled"))
                        else -> paid.reject(UnknownReason("purchase ${it.channelPurchaseStatus}"))
                    }
                }
                .otherwise { paid.reject(it) }
            paid
        }
        // A failed verification does not end the purchase: retrying asks the player through the
        // billing and runs verifyOrder again for as long as they choose to.
        step(PaymentEvent.ORDER_VERIFIED) { retrying(billing, order, ::VerifyOrderFailReason) { core.verifyOrder(order) } }
        step(PaymentEvent.ORDER_CONSUMED) {
            // An RSS package is acknowledged at the store, every other one consumed.
            if (order.paymentPackage.type == PackageType.RSS) billing.acknowledgeChannelOrder(order)
            else billing.consumeChannelOrder(order)
        }
        step(PaymentEvent.DELIVERY_CHECKED) { retrying(billing, order, ::CheckDeliveryResultFailReason) { core.checkDelivery(order) } }

        val result = Promise<PurchaseResult>()
        queue.execute()
            .then {
                // Runs only when all five tasks have succeeded.
                billing.finishChannelPurchase()
                // Example: with the default 0.0 every paid order logs, while with 10.0 an order
                // paying 9.99 does not; outside sandbox trackingKit is null and nothing is logged.
                if (order.paymentPackage.payPrice >= purchasedReachedLevelMoney) {
                    trackingKit?.logSandboxEvent("purchased_reached_level_money", mapOf("productId" to productId, "payPrice" to order.paymentPackage.payPrice))
                }
                result.resolve(PurchaseResult(order.orderId, productId, order.channelOrderId, extensionParam))
            }
            .otherwise { result.reject(it) }
        return result
    }

    /** Runs [step]; when it fails, asks the player (billing.promoteUserInteraction) and runs it again on yes. */
    private fun retrying(billing: GameKitBilling, order: PayOrder, reason: (String?) -> Throwable, step: () -> PromiseInterface<Unit>): PromiseInterface<Unit> {
        // Recursive, with no limit on tries. Example: verifyOrder fails with "timeout", so
        // promoteUserInteraction gets VerifyOrderFailReason("timeout"); resolving runs verifyOrder
        // again, rejecting rejects this promise with the billing's error.
        val promise = Promise<Unit>()
        step()
            .then { promise.resolve(it) }
            .otherwise { failure ->
                billing.promoteUserInteraction(reason(failure.message), order)
                    .then { retrying(billing, order, reason, step).takeDelegation(promise) }
                    .otherwise { promise.reject(it) }
            }
        return promise
    }

    fun showAppReview(inApp: Boolean) {
        // Without a billing it only logs; showAppDetail below does the same.
        billing?.showAppReview(inApp) ?: merror("showAppReview: no store billing")
    }

    fun showAppDetail() {
        billing?.showAppDetail() ?: merror("showAppDetail: no store billing")
    }
    //endregion

    //region Push
    /**
     * With [messageData] (a push message's data): shows a notification whose tap opens the app's
     * launch activity with that data. With [mainActivity]: hands the data its intent carries to
     * the background events' listener.
     */
    fun handleNotification(messageData: Map<String, String>? = null, mainActivity: Activity? = null) {
        // Both arguments may be given in one call; each is handled on its own.
        messageData?.let { showNotification(it) }
        mainActivity?.intent?.getBundleExtra(EXTRA_PUSH_DATA)?.let { extras ->
            backgroundEvents.notificationListener?.invoke(extras.keySet().associateWith { extras.getString(it).orEmpty() })
        }
    }

    private fun showNotification(data: Map<String, String>) {
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)
            ?: return merror("handleNotification: the app has no launch activity")
        launch.putExtra(EXTRA_PUSH_DATA, Bundle().apply { data.forEach { (key, value) -> putString(key, value) } })
        // A distinct request code per notification keeps each PendingIntent separate; with
        // FLAG_UPDATE_CURRENT and one shared code, a newer notification would replace the data of
        // earlier ones.
        val id = notificationId++
        val notification = Notification.Builder(application, createNotificationChannel())
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(data["title"])
            .setContentText(data["text"])
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(application, id, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        // The notify id equals the request code, so notifications from this process do not replace
        // each other.
        application.getSystemService(NotificationManager::class.java).notify(id, notification)
    }

    private fun createNotificationChannel(): String {
        // Called for every notification as well, with the channel's name in the SDK's language.
        val name = LanguageUtil.attachBaseContext(application).getString(R.string.gamekit_notification_channel)
        application.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT))
        return CHANNEL_ID
    }
    //endregion

    private fun <T> notInit() = Promise.rejectedPromise<T>(Throwable("gamekit sdk not init"))

    private const val CHANNEL_ID = "gamekit_push"
    /**
     * Key under which showNotification stores the push data and handleNotification reads it back.
     */
    private const val EXTRA_PUSH_DATA = "gamekit_push_data"
}
