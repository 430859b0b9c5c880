/*
 * Serves as the app's single SDK entry point: init() hands out one shared instance, and
 * initializeWithHost must run first because context and preferences are lateinit and most methods
 * read them. Initialization stores the keys and host, sets up network state and preferences,
 * records the first launch, registers lifecycle callbacks, and wires push token handling. It then
 * schedules a security provider update, binds the event sender service, and syncs the stored event
 * limit. Afterwards, onForeground and onBackground bind or unbind that service and send app open
 * and close events. The ServiceConnection callbacks keep eventService set only while bound, which
 * flushEvents relies on.
 */
package app.core

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import app.config.ApiConfiguration
import app.consent.ContactProfile
import app.consent.OptStatus
import app.dependency.DependencyConfiguration
import app.events.FlushReason
import app.lifecycle.AppLifecycleInitializer
import app.lifecycle.InAppLifecycleTracker
import app.network.NetworkStateHandler
import app.tracking.Tracker
import app.util.ContactValidator
import com.pritevan.endpoint.sendcustomevent.helper.CustomEventSender
import com.pritevan.endpoint.sendcustomevent.helper.EventSenderService
import com.pritevan.inappmessaging.InAppConfig
import com.pritevan.inappmessaging.InAppMessageProcess
import com.pritevan.notification.NotificationConfig
import com.pritevan.notification.NotificationHelper
import com.pritevan.notification.PushTokenManager
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import storage.db.CordialSdkDbHelper
import storage.db.dao.setcontact.SetContactDao
import storage.prefs.AndroidContext
import storage.prefs.PreferenceKey
import java.util.UUID

/**
 * Acts as its own ServiceConnection, so the same object passed to bindService must be passed to
 * unbindService.
 */
class CordialApi : InAppLifecycleTracker.LifecycleDelegate, ServiceConnection {

    private val inAppConfig = InAppConfig()
    /**
     * Built from DependencyConfiguration when the instance is constructed, so any custom factory
     * has to be set before the first init() call.
     */
    private val pushTokenManager: PushTokenManager =
        DependencyConfiguration.getInstance().pushTokenManagerFactory()

    lateinit var baseUrl: String
        private set

    var accountKey: String = ""
        private set

    var channelKey: String = ""
        private set

    var notificationConfig: NotificationConfig? = null

    lateinit var networkStateHandler: NetworkStateHandler

    /**
     * Read only by initFirebaseMessaging, so it must be true before initializeWithHost for the
     * notification channel and token listener to be set up.
     */
    var notificationsEnabled = false
    /**
     * initialize passes this current value back in, so the default of 1000 applies unless
     * initializeWithHost is given another.
     */
    var batchSize = 1000
        private set
    val eventsBulkSize = 1

    val flushIntervalSeconds = 30

    companion object {
        private const val HOST = "https://events-stream-svc.example/"
        private const val LOG_TAG = "SdkLog"

        private var instance: CordialApi? = null

        @JvmStatic
        fun init(): CordialApi {
            if (instance == null) {
                instance = CordialApi()
            }
            return instance as CordialApi
        }

        /**
         * Asks Play Services to update the security provider in the background; both listener
         * outcomes and both exceptions are ignored, so a failure never stops initialization.
         */
        private fun runDeferredInit(cordialApi: CordialApi) {
            try {
                ProviderInstaller.installIfNeededAsync(cordialApi.context, object : ProviderInstaller.ProviderInstallListener {
                    override fun onProviderInstalled() {
                    }

                    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
                    }
                })
            } catch (_: GooglePlayServicesNotAvailableException) {
            } catch (_: GooglePlayServicesRepairableException) {
            }
        }
    }

    private fun registerLifecycleCallbacks(callbacks: InAppLifecycleTracker) {
        val app = context.applicationContext
        // Callbacks are registered only when the application context is an Application; otherwise
        // the tracker never reports foreground or background.
        if (app is Application) {
            app.registerActivityLifecycleCallbacks(callbacks)
            app.registerComponentCallbacks(callbacks)
        }
    }

    private fun initNetworkState() {
        networkStateHandler = NetworkStateHandler(context)
        networkStateHandler.register()
    }

    private fun resendContactIfNeeded() {
        val lastSetContactTimestamp = preferences.getString(PreferenceKey.LAST_SET_CONTACT_TIMESTAMP, "")
        // Runs the check only if a non-empty, valid timestamp was stored; the callback then
        // upserts the contact when no stored set-contact records are pending.
        if (lastSetContactTimestamp.length > 0 && ContactValidator.isValid(lastSetContactTimestamp)) {
            SetContactDao().getSetContacts(ContactSelfHealingCallback.instance)
        }
    }

    private lateinit var context: Context

    val appContext: Context get() = context.applicationContext

    var apiConfig: ApiConfiguration? = null

    private lateinit var preferences: AndroidContext
    private var eventService: EventSenderService? = null
    private var serviceBound = false

    /**
     * Created with this object as delegate, but it receives callbacks only after
     * registerLifecycleCallbacks runs during initialization.
     */
    private val lifecycleCallbacks = InAppLifecycleTracker(this, inAppConfig)

    override fun onBackground() {
        appInForeground = false
        // Sends the close event and flushes cached events before unbinding, so both run while the
        // service may still be connected.
        Analytics().trackEvent("crdl_app_close")
        CustomEventSender().sendCachedEvents(FlushReason.APP_CLOSE)
        unbindEventService()
    }

    override fun onForeground() {
        appInForeground = true
        bindEventService()
        Analytics().trackEvent("crdl_app_open")
        checkNotificationStatus()
        resendContactIfNeeded()
        InAppMessageProcess.getInstance().scheduleIfIdle()
    }

    private var appInForeground = false
    private var inAppSuppressed = false
    // Read by the in-app display checks, so a suppressed screen shows no in-app message.
    val isAppInForeground: Boolean get() = appInForeground && !inAppSuppressed

    @Suppress("unused")
    fun onFirebaseToken(token: String?) {
        token?.let { newToken ->
            if (newToken != preferences.getString(PreferenceKey.FIREBASE_TOKEN, "")) {
                preferences.put(PreferenceKey.FIREBASE_TOKEN, newToken)
                val analytics = Analytics()
                analytics.upsertContact(analytics.getUpsertContactRequest())
            }
            notificationConfig?.onNewToken(newToken)
        }

        // Logs only whether a token arrived, never the token itself.
        Log.d(LOG_TAG, "firebase token received: ${token != null}")
    }

    fun flushEvents() {
        // Does nothing when no service is connected.
        eventService?.reschedule()
    }

    override fun setInAppSuppressed(suppressed: Boolean) {
        // Returns when the state is unchanged, so scheduleIfIdle runs only when suppression is
        // lifted. The foreground flag itself is left as it is.
        if (inAppSuppressed == suppressed) return
        inAppSuppressed = suppressed

        if (!suppressed) {
            InAppMessageProcess.getInstance().scheduleIfIdle()
        }
    }

    fun initialize(context: Context, accountKey: String, channelKey: String) {
        initializeWithHost(context, HOST, accountKey, channelKey, batchSize)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun initializeWithHost(context: Context, host: String, accountKey: String, channelKey: String, batchSize: Int) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held.
        this.context = context.applicationContext
        this.accountKey = accountKey
        this.channelKey = channelKey
        this.batchSize = batchSize
        this.baseUrl = host

        initNetworkState()
        // Preferences must exist before trackFirstLaunch, clearProperties and any foreground
        // callback read them.
        initPreferences()

        trackFirstLaunch()

        registerLifecycleCallbacks(lifecycleCallbacks)
        AppLifecycleInitializer(this).initialize(context)

        initFirebaseMessaging()

        scheduleDeferredInit()

        // Removes stored properties on every initialization, so they do not carry over between app
        // launches.
        clearProperties()

        bindEventService()

        syncEventLimit()

        Tracker.getInstance(context).init()
    }

    //region Helpers
    private fun bindEventService() {
        // Skips binding before initialization and whenever the tracker reports background;
        // eventService is set later in onServiceConnected.
        if (!::context.isInitialized) return
        if (!InAppLifecycleTracker.companion.isForeground()) return
        val eventSenderIntent = Intent(context, EventSenderService::class.java)
        context.bindService(eventSenderIntent, this, Context.BIND_AUTO_CREATE)
    }

    private fun unbindEventService() {
        if (serviceBound) {
            context.unbindService(this)
            serviceBound = false
            eventService = null
        }
    }

    private fun scheduleDeferredInit() {
        // Posting to the main looper makes the provider update start only after the current
        // initialization call returns.
        Handler(Looper.getMainLooper()).post {
            runDeferredInit(this)
        }
    }

    private fun trackFirstLaunch() {
        // On a fresh install the key is absent, so it is stored and crdl_app_install is sent once;
        // later launches find the key and skip this.
        if (!preferences.contains(PreferenceKey.WAS_LAUNCHED_BEFORE)) {
            preferences.put(PreferenceKey.WAS_LAUNCHED_BEFORE, true)
            Analytics().trackEvent("crdl_app_install")
        }
    }

    private fun clearProperties() {
        preferences.remove(PreferenceKey.PROPERTIES)
    }

    private fun initFirebaseMessaging() {
        if (notificationsEnabled) {
            NotificationHelper().createNotificationChannel(context)
            pushTokenManager.setTokenListener { token ->
                onFirebaseToken(token)
            }
        }
    }

    private fun syncEventLimit() {
        // Example: if the stored limit is 1000 and batchSize is 0, they differ, so batchSize
        // becomes 1 and 1 is written; equal values write nothing.
        if (Analytics().eventLimit != batchSize) {
            // Ensure a minimum batch size of 1
            if (batchSize < 1) {
                batchSize = 1
            }
            CordialSdkDbHelper.getInstance(context).setEventLimit(batchSize)
        }
    }

    private fun checkNotificationStatus() {
        val notificationPermissionChecker = DependencyConfiguration.getInstance().notificationPermissionChecker
        val notificationsEnabled = notificationPermissionChecker.isEnabled(context)
        val status = OptStatus.Companion.fromValue(preferences.getString(PreferenceKey.NOTIFICATION_STATUS, ""))
        // Example: if the stored status is opted in but the permission is now off, the opted-out
        // value is stored and the contact is upserted; matching states change nothing.
        if (notificationsEnabled != OptStatus.Companion.isOptedIn(status)) {
            preferences.put(PreferenceKey.NOTIFICATION_STATUS, OptStatus.Companion.fromBoolean(notificationsEnabled).value)
            val analytics = Analytics()
            analytics.upsertContact(analytics.getUpsertContactRequest())
        }
    }

    private fun initPreferences() {
        preferences = AndroidContext(context)

        // The device ID is generated once and reused on every later launch.
        if (!preferences.contains(PreferenceKey.DEVICE_ID)) {
            preferences.put(PreferenceKey.DEVICE_ID, UUID.randomUUID().toString())
        }
    }
    //endregion

    //region ServiceConnection
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        serviceBound = true
        // The binder is expected to be EventSenderService.LocalBinder from the local service bound
        // in bindEventService.
        val localBinder = binder as EventSenderService.LocalBinder
        eventService = localBinder.service
    }

    /**
     * Called when the service is lost unexpectedly; the reference is dropped so flushEvents
     * becomes a no-op until a rebind.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        serviceBound = false
        eventService = null
    }
    //endregion

    //region ContactSelfHealingCallback
    private class ContactSelfHealingCallback : (List<ContactProfile>) -> Unit {
        companion object {
            val instance = ContactSelfHealingCallback()
        }

        override fun invoke(upsertContactRequests: List<ContactProfile>) {
            // No pending upsert requests: send the contact again
            if (upsertContactRequests.isEmpty()) {
                Log.d(LOG_TAG, "Sending contact self-healing")

                val analytics = Analytics()
                analytics.upsertContact(analytics.getUpsertContactRequest())
            }
        }
    }
    //endregion
}
