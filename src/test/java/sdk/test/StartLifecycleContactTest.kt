/*
 * Tests start, foreground and background trips, the contact upsert and location on events, each
 * against the shared server through SdkTestBase. Apps are moved to the foreground by building
 * activities and to the background by trim-memory callbacks. Assertions read either events cached
 * in the SDK's database or requests the server received since the test's start. Several tests call
 * resetProcess mid-test or replace a private field by reflection to act as a later launch or as
 * the push library.
 */
package sdk.test

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.location.Location
import android.location.LocationManager
import app.consent.ContactProfile
import app.consent.OptStatus
import app.consent.SubscriptionStatus
import app.consent.attributes.GeoAttribute
import app.consent.attributes.StringAttribute
import app.core.Analytics
import app.core.CordialApi
import app.util.ContactValidator
import com.pritevan.notification.PushTokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.prefs.PreferenceKey

/** Jobs 1, 2, 5 and 14: start, foreground and background, the contact, the lifecycle launch. */
@RunWith(RobolectricTestRunner::class)
class StartLifecycleContactTest : SdkTestBase() {
    /**
     * Contacts still waiting in setcontact, by their primary key.
     */
    private fun storedContacts() = rows("SELECT PRIMARY_KEY FROM setcontact").map { it.first }
    /**
     * Sends UI_HIDDEN and then COMPLETE to the application, the signals these tests use to put the
     * app in the background.
     */
    private fun background() = listOf(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        .forEach { app.onTrimMemory(it) }

    @Test
    fun laterLaunchKeepsTheDeviceIdWithoutInstallEventAndTheBatchSizeBoundsTheCache() {
        // With a batch size of 2, the events table holds at most two rows.
        startSdk(batchSize = 2)
        val deviceId = prefs.getString(PreferenceKey.DEVICE_ID)
        waitFor { cached() == listOf("crdl_app_install") }
        Analytics().trackEvent("a")
        waitFor { cached().size == 2 }
        Analytics().trackEvent("b")
        // The third event pushes out the oldest row, the install event, leaving a and b.
        waitFor("oldest dropped") { cached() == listOf("a", "b") }
        // resetProcess clears the singletons and flags but not the database or preferences, so the
        // next start acts like a later launch.
        resetProcess()
        startSdk(batchSize = 2)
        // Settling before asserting gives a stray second install event time to appear if the start
        // were to cache one.
        settle()
        assertEquals(deviceId, prefs.getString(PreferenceKey.DEVICE_ID))
        assertEquals(listOf("a", "b"), cached())
    }

    @Test
    fun eventsCarryTheNewestLocationOfTheHost() {
        // Location is read only with this permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        fun fix(lat: Double, lon: Double, time: Long) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; this.time = time
        }
        // The last known fix, set before start, is what the first event is expected to carry:
        // 48.5, 2.25.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.5, 2.25, 1000))
        startLoggedIn()
        Analytics().trackEvent("here")
        // Waiting for flushed as well keeps the upload of here finished before the location
        // changes.
        waitFor("here sent") { "here" in sentNames() && flushed() }
        shadowOf(lm).simulateLocation(fix(40.75, -73.5, 2000))
        // Polls the SDK's own latitude so that moved is tracked only after the new fix has reached
        // it.
        waitFor("new fix") { Analytics().getLatitude() == 40.75 }
        Analytics().trackEvent("moved")
        waitFor("moved sent") { "moved" in sentNames() }
        // Each event must carry the fix current when it was tracked: here the first, moved the
        // second.
        assertEquals(listOf(48.5 to 2.25, 40.75 to -73.5), sentEvents()
            .filter { it.getString("event") in listOf("here", "moved") }.map { it.getDouble("lat") to it.getDouble("lon") })
    }

    @Test
    fun tokenListenerSetBeforeStartUpsertsTheContact() {
        // Firebase's part: the token that the app's FirebaseMessaging gives.
        CordialApi::class.java.getDeclaredField("pushTokenManager").apply { isAccessible = true }
            .set(CordialApi.init(), object : PushTokenManager {
                override fun setTokenListener(listener: (String?) -> Unit) = listener("fcm-1")
            })
        // Notifications are enabled before start, which this test expects to register the token
        // listener and then send the contact.
        CordialApi.init().notificationsEnabled = true
        startSdk()
        waitFor("contact sent") { sentContacts().isNotEmpty() }
        assertEquals("fcm-1", sentContacts().single().getString("token"))
        assertEquals("fcm-1", prefs.getString(PreferenceKey.FIREBASE_TOKEN))
    }

    @Test
    fun oneOpenPerTripToTheForegroundAndOneCloseWithFlushPerTripToTheBackground() {
        startSdk()
        // The first activity stays resumed while a second one runs its whole cycle. The app never
        // leaves the foreground, so only one open is expected from them.
        activity()
        activity().pause().stop().destroy()
        // The token makes the contact and logs in, and logging in uploads the cached install and
        // open events.
        newToken()
        waitFor("logged in and flushed") { loggedIn() && flushed() }
        background()
        waitFor("close sent") { "crdl_app_close" in sentNames() && flushed() }
        // Returning to the foreground yields the second open: close, install and two opens make
        // the four names.
        activity()
        waitFor("second open sent") { sentNames().size == 4 }
        // Settles before the exact comparison, so any extra open or close would show up.
        settle()
        assertEquals(listOf("crdl_app_close", "crdl_app_install", "crdl_app_open", "crdl_app_open"), sentNames().sorted())
    }

    @Test
    fun lifecycleScopeRunsTheForegroundBlockOnceTheProcessIsStarted() {
        // Until an activity starts, only the install event is cached.
        startSdk()
        settle()
        assertEquals(listOf("crdl_app_install"), cached())
        activity()
        // Two activities in one foreground trip still give a single open.
        activity()
        settle()
        assertEquals(listOf("crdl_app_install", "crdl_app_open"), cached().sorted())
    }

    @Test
    fun sdkStartedUnderAResumedActivityReportsTheForegroundOnce() {
        // The activity is already resumed when the SDK starts. The open is reported during start,
        // and starting another activity adds none.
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
        newToken()
        waitFor("logged in") { loggedIn() }
        val contact = sentContacts().single()
        assertEquals(prefs.getString(PreferenceKey.DEVICE_ID), contact.getString("deviceId"))
        assertEquals("token-1" to "opt-in", contact.getString("token") to contact.getString("status"))
        // The contact request must carry as Bearer token the single token the server issued in
        // this test.
        assertEquals("Bearer " + tokens().single(), requests("contacts").single().authorization())
        assertTrue(ContactValidator.isValid(prefs.getString(PreferenceKey.LAST_SET_CONTACT_TIMESTAMP)))
        // The same token a second time sends no second contact request.
        newToken()
        settle()
        assertEquals(1, requests("contacts").size)
    }

    @Test
    fun optStatusMismatchOnForegroundStoresItAndSendsTheContact() {
        startSdk()
        activity()
        settle()
        // A foreground trip whose notification status matches the stored one requests neither a
        // contact nor a token.
        assertEquals(emptyList<Any>(), requests("contacts") + requests("jwt"))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The system now reports notifications off, which no longer matches the stored status; the
        // next trip back to the foreground is expected to notice it.
        shadowOf(nm).setNotificationsEnabled(false)
        background()
        activity()
        waitFor("contact sent") { sentContacts().isNotEmpty() }
        assertEquals("opt-out", sentContacts().single().getString("status"))
        assertEquals("opt-out", prefs.getString(PreferenceKey.NOTIFICATION_STATUS))
    }

    @Test
    fun selfHealingSendsTheContactAgainOnTheNextForeground() {
        startSdk()
        activity()
        newToken()
        waitFor("logged in") { loggedIn() }
        // After login, one trip to the background and back is expected to send the same contact
        // again.
        background()
        activity()
        waitFor("contact sent again") { sentContacts().size == 2 }
        assertEquals(listOf("token-1", "token-1"), sentContacts().map { it.getString("token") })
    }

    @Test
    fun contactThatFailsWaitsInSetContactDaoAndGoesWhenTheNetworkReturns() {
        startSdk()
        // The server answers 500 to the next contacts request only.
        server.failNext("contacts", 500)
        Analytics().upsertContact(ContactProfile("user-1", "token-1", SubscriptionStatus.SUBSCRIBED,
            OptStatus.OPT_IN, mapOf("home" to GeoAttribute().apply { city = "Springfield" }, "name" to StringAttribute("Ann"))))
        waitFor("refused") { requests("contacts").isNotEmpty() }
        settle()
        // The refused contact stays stored in setcontact and the device is not logged in.
        assertEquals(listOf("user-1"), storedContacts())
        assertFalse(loggedIn())

        // goOffline was never called, so no network info is restored. Only the registered
        // callbacks are told the network is available, and that is what sends the stored contact.
        goOnline()
        waitFor("sent when the network is back") { loggedIn() }
        val contact = sentContacts().single()
        assertEquals("user-1" to "subscribed", contact.getString("primaryKey") to contact.getString("subscribeStatus"))
        // Read back from the store: the geo attribute and the keys after it are kept.
        val attributes = contact.getJSONObject("attributes")
        assertEquals("Ann" to "Springfield", attributes.getString("name") to attributes.getJSONObject("home").getString("city"))
        // The stored row is removed once the send succeeds, which happens after login is set,
        // hence the separate wait.
        waitFor("stored contact cleared") { storedContacts().isEmpty() }
    }
}
