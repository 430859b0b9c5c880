package sdk.test

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import app.consent.ContactProfile
import app.consent.OptStatus
import app.consent.SubscriptionStatus
import app.consent.attributes.StringAttribute
import app.core.Analytics
import app.core.CordialApi
import app.lifecycle.AppLifecycleInitializer
import app.util.ContactValidator
import com.lorvira.TMFirebaseMessagingService
import com.pritevan.notification.PushTokenManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import storage.dao.customevent.CustomEventDao
import storage.db.dao.setcontact.SetContactDao
import storage.prefs.AndroidContext
import storage.prefs.PreferenceKey

/** Jobs 1, 2, 5 and 14: start, foreground and background, the contact, the lifecycle launch. */
@RunWith(RobolectricTestRunner::class)
class StartLifecycleContactTest : SdkTestBase() {
    private val prefs get() = AndroidContext(app)

    /**
     * The host's part of the merged manifest: lifecycle-process's initializer on a fresh process
     * owner (a new process has one); afterwards the owner is left fresh and detached again.
     */
    private fun freshProcessLifecycle(attach: Boolean) {
        val owner = ProcessLifecycleOwner.get()
        fun set(name: String, value: Any) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        set("mRegistry", LifecycleRegistry(owner))
        listOf("mStartedCounter", "mResumedCounter").forEach { set(it, 0) }
        listOf("mPauseSent", "mStopSent").forEach { set(it, true) }
        AppLifecycleInitializer::class.java.getDeclaredField("initializing").apply { isAccessible = true }.setBoolean(null, false)
        if (attach) Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
    }

    @Before fun attachProcessLifecycle() = freshProcessLifecycle(true)

    /** Lets answers still under way land in this test, not in the next one. */
    @After fun drainAndDetach() {
        settle()
        freshProcessLifecycle(false)
    }

    private fun cached(): List<String> {
        var names: List<String>? = null
        CustomEventDao().getAllEvents { events -> names = events.map { it.eventName } }
        waitFor("cached events") { names != null }
        return names!!
    }

    // The server is shared by the run: each test reads what came after its start.
    private var mark = emptyList<Int>()
    @Before fun markServer() { mark = listOf(server.received().size, server.events().size, server.contacts().size, server.issuedTokens().size) }
    private fun posts(path: String) = server.received().drop(mark[0]).filter { it.path() == path }
    private fun flushed() = prefs.getBoolean(PreferenceKey.IS_CACHED_EVENTS_EMPTY)
    private fun sent() = server.events().drop(mark[1]).map { it.getString("event") }
    private fun contacts() = server.contacts().drop(mark[2])
    private fun tokens() = server.issuedTokens().drop(mark[3])
    private fun settle() = runCatching { waitFor(timeoutMs = 400) { false } }
    private fun newToken(token: String) = Robolectric.setupService(TMFirebaseMessagingService::class.java).onNewToken(token)
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup()
    private fun background() = listOf(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        .forEach { app.onTrimMemory(it) }

    @Test
    fun laterLaunchKeepsTheDeviceIdWithoutInstallEventAndTheBatchSizeBoundsTheCache() {
        startSdk(batchSize = 2)
        val deviceId = prefs.getString(PreferenceKey.DEVICE_ID)
        waitFor { cached() == listOf("crdl_app_install") }
        Analytics().trackEvent("a")
        waitFor { cached().size == 2 }
        Analytics().trackEvent("b")
        waitFor("oldest dropped") { cached() == listOf("a", "b") }
        resetProcess()
        freshProcessLifecycle(true)
        startSdk(batchSize = 2)
        settle()
        assertEquals(deviceId, prefs.getString(PreferenceKey.DEVICE_ID))
        assertEquals(listOf("a", "b"), cached())
    }

    @Test
    fun eventsCarryTheNewestLocationOfTheHost() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        fun fix(lat: Double, lon: Double, time: Long) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; this.time = time
        }
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.5, 2.25, 1000))
        startSdk()
        newToken("token-1")
        waitFor("logged in") { prefs.getBoolean(PreferenceKey.IS_LOGGED_IN) && flushed() }
        Analytics().trackEvent("here")
        waitFor("here sent") { "here" in sent() && flushed() }
        shadowOf(lm).simulateLocation(fix(40.75, -73.5, 2000))
        waitFor("new fix") { Analytics().getLatitude() == 40.75 }
        Analytics().trackEvent("moved")
        waitFor("moved sent") { "moved" in sent() }
        assertEquals(listOf(48.5 to 2.25, 40.75 to -73.5), server.events().drop(mark[1])
            .filter { it.getString("event") in listOf("here", "moved") }.map { it.getDouble("lat") to it.getDouble("lon") })
    }

    @Test
    fun tokenListenerSetBeforeStartUpsertsTheContact() {
        // Firebase's part: the token that the app's FirebaseMessaging gives.
        CordialApi::class.java.getDeclaredField("pushTokenManager").apply { isAccessible = true }
            .set(CordialApi.init(), object : PushTokenManager {
                override fun setTokenListener(listener: (String?) -> Unit) = listener("fcm-1")
            })
        CordialApi.init().notificationsEnabled = true
        startSdk()
        waitFor("contact sent") { contacts().isNotEmpty() }
        assertEquals("fcm-1", contacts().single().getString("token"))
        assertEquals("fcm-1", prefs.getString(PreferenceKey.FIREBASE_TOKEN))
    }

    @Test
    fun oneOpenPerTripToTheForegroundAndOneCloseWithFlushPerTripToTheBackground() {
        startSdk()
        activity()
        activity().pause().stop().destroy()
        newToken("token-1")
        waitFor("logged in and flushed") { prefs.getBoolean(PreferenceKey.IS_LOGGED_IN) && flushed() }
        background()
        waitFor("close sent") { "crdl_app_close" in sent() && flushed() }
        activity()
        waitFor("second open sent") { sent().size == 4 }
        settle()
        assertEquals(listOf("crdl_app_close", "crdl_app_install", "crdl_app_open", "crdl_app_open"), sent().sorted())
    }

    @Test
    fun lifecycleScopeRunsTheForegroundBlockOnceTheProcessIsStarted() {
        startSdk()
        settle()
        assertEquals(listOf("crdl_app_install"), cached())
        activity()
        activity()
        settle()
        assertEquals(listOf("crdl_app_install", "crdl_app_open"), cached().sorted())
    }

    @Test
    fun sdkStartedUnderAResumedActivityReportsTheForegroundOnce() {
        activity()
        startSdk()
        settle()
        assertEquals(listOf("crdl_app_install", "crdl_app_open"), cached().sorted())
        activity()
        settle()
        assertEquals(listOf("crdl_app_install", "crdl_app_open"), cached().sorted())
    }

    @Test
    fun newPushTokenSendsTheContactWithAJwtAndLogsTheDeviceIn() {
        startSdk()
        newToken("token-1")
        waitFor("logged in") { prefs.getBoolean(PreferenceKey.IS_LOGGED_IN) }
        val contact = contacts().single()
        assertEquals(prefs.getString(PreferenceKey.DEVICE_ID), contact.getString("deviceId"))
        assertEquals("token-1" to "opt-in", contact.getString("token") to contact.getString("status"))
        assertEquals("Bearer " + tokens().single(), posts("contacts").single().authorization())
        assertTrue(ContactValidator.isValid(prefs.getString(PreferenceKey.LAST_SET_CONTACT_TIMESTAMP)))
        newToken("token-1")
        settle()
        assertEquals(1, posts("contacts").size)
    }

    @Test
    fun optStatusMismatchOnForegroundStoresItAndSendsTheContact() {
        startSdk()
        activity()
        settle()
        assertEquals(emptyList<Any>(), posts("contacts") + posts("jwt"))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(nm).setNotificationsEnabled(false)
        background()
        activity()
        waitFor("contact sent") { contacts().isNotEmpty() }
        assertEquals("opt-out", contacts().single().getString("status"))
        assertEquals("opt-out", prefs.getString(PreferenceKey.NOTIFICATION_STATUS))
    }

    @Test
    fun selfHealingSendsTheContactAgainOnTheNextForeground() {
        startSdk()
        activity()
        newToken("token-1")
        waitFor("logged in") { prefs.getBoolean(PreferenceKey.IS_LOGGED_IN) }
        background()
        activity()
        waitFor("contact sent again") { contacts().size == 2 }
        assertEquals(listOf("token-1", "token-1"), contacts().map { it.getString("token") })
    }

    @Test
    fun contactThatFailsWaitsInSetContactDaoAndGoesWhenTheNetworkReturns() {
        startSdk()
        server.failNext("contacts", 500)
        Analytics().upsertContact(ContactProfile("user-1", "token-1", SubscriptionStatus.SUBSCRIBED,
            OptStatus.OPT_IN, mapOf("name" to StringAttribute("Ann"))))
        waitFor("refused") { posts("contacts").isNotEmpty() }
        settle()
        var stored: List<ContactProfile>? = null
        SetContactDao().getSetContacts { stored = it }
        waitFor { stored != null }
        assertEquals(listOf("user-1"), stored!!.map { it.primaryKey })
        assertFalse(prefs.getBoolean(PreferenceKey.IS_LOGGED_IN))

        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitFor("sent when the network is back") { prefs.getBoolean(PreferenceKey.IS_LOGGED_IN) }
        val contact = contacts().single()
        assertEquals("user-1" to "subscribed", contact.getString("primaryKey") to contact.getString("subscribeStatus"))
        assertEquals("Ann", contact.getJSONObject("attributes").getString("name"))
        stored = null
        SetContactDao().getSetContacts { stored = it }
        waitFor("stored contact cleared") { stored?.isEmpty() == true }
    }
}
