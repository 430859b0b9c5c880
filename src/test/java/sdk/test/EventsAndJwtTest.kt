package sdk.test

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.Analytics
import app.events.CachedEvent
import app.events.FlushReason
import app.security.SdkSecurity
import com.lorvira.TMFirebaseMessagingService
import com.pritevan.endpoint.sendcustomevent.helper.CustomEventSender
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import storage.dao.customevent.CustomEventDao
import storage.prefs.AndroidContext
import storage.prefs.PreferenceKey

/** Jobs 3 and 4: custom events over CustomEventSender, and the JWT that they go with. */
@RunWith(RobolectricTestRunner::class)
class EventsAndJwtTest : SdkTestBase() {
    private val prefs get() = AndroidContext(app)
    private val cm get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Starts the SDK and lets a push token make the contact, which flushes the install event. */
    private fun startLoggedIn() {
        startSdk()
        Robolectric.setupService(TMFirebaseMessagingService::class.java).onNewToken("token-1")
        waitFor("install event sent") { prefs.getBoolean(PreferenceKey.IS_LOGGED_IN) && flushed() }
    }

    /** The upload has ended and found the cache empty. */
    private fun flushed() = prefs.getBoolean(PreferenceKey.IS_CACHED_EVENTS_EMPTY)

    private fun cached(): List<String> {
        var names: List<String>? = null
        CustomEventDao().getAllEvents { events -> names = events.map { it.eventName } }
        waitFor("cached events") { names != null }
        return names!!
    }

    // The server is shared by the run: each test reads what came after its start.
    private var mark = emptyList<Int>()
    @Before fun markServer() { mark = listOf(server.received().size, server.events().size, server.issuedTokens().size) }
    private fun posts(path: String) = server.received().drop(mark[0]).filter { it.path() == path }
    private fun sent() = server.events().drop(mark[1]).map { it.getString("event") }
    private fun tokens() = server.issuedTokens().drop(mark[2])

    /** Lets the main looper and the background work run a short while, for "nothing happens". */
    private fun settle() = runCatching { waitFor(timeoutMs = 400) { false } }

    /** Lets answers still under way land in this test, not in the next one. */
    @After fun drain() { settle() }

    private fun goOffline(): () -> Unit {
        val info = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        return { shadowOf(cm).setActiveNetworkInfo(info) }
    }

    @Test
    fun appEventGoesInOneBulkPostWithKeysAndJwtAndLeavesTheCache() {
        startLoggedIn()
        Analytics().trackEvent("purchase", "mc-1", mapOf("sku" to "A1"))
        waitFor("event sent") { "purchase" in sent() && flushed() }
        val post = posts("events").last()
        assertEquals("POST", post.method())
        assertEquals("account-key" to "channel-key", post.accountKey() to post.channelKey())
        assertEquals("Bearer " + tokens().single(), post.authorization())
        val event = server.events().last()
        assertEquals(prefs.getString(PreferenceKey.DEVICE_ID), event.getString("deviceId"))
        assertEquals("mc-1" to "A1", event.getString("mcID") to event.getJSONObject("properties").getString("sku"))
        assertTrue(event.getString("timestamp").isNotEmpty())
        assertEquals(emptyList<String>(), cached())
    }

    @Test
    fun eventCachedAsAnUploadEndsIsNotTakenForAnEmptyCache() {
        startLoggedIn()
        Analytics().trackEvent("first")
        val end = System.currentTimeMillis() + 10_000
        while ("first" !in sent() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle() // the answer: the sent event is deleted and counted
        Thread.sleep(300) // the count (0) waits on the main looper while a new event comes
        Analytics().trackEvent("second")
        waitFor("second sent") { "second" in sent() }
    }

    @Test
    fun noNetworkOrNoContactKeepsEventsUntilTheyComeBack() {
        startSdk()
        Analytics().trackEvent("before_contact")
        settle()
        assertEquals(setOf("crdl_app_install", "before_contact"), cached().toSet())
        Robolectric.setupService(TMFirebaseMessagingService::class.java).onNewToken("token-1")
        waitFor("sent after contact") { flushed() }
        assertEquals(listOf("before_contact", "crdl_app_install"), sent().sorted())

        val online = goOffline()
        Analytics().trackEvent("offline")
        settle()
        assertEquals(listOf("offline"), cached())
        assertEquals(1, posts("events").size)
        online()
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitFor("sent when network is back") { "offline" in sent() && cached().isEmpty() }
    }

    @Test
    fun missingOrExpiredJwtAsksForANewOneAndTheEventsGoWithIt() {
        startLoggedIn()
        prefs.remove(PreferenceKey.JWT_TOKEN)
        Analytics().trackEvent("without_jwt")
        waitFor("sent with a new JWT") { "without_jwt" in sent() && flushed() }
        assertEquals(2, tokens().size)
        assertEquals("Bearer " + tokens()[1], posts("events").last().authorization())

        server.revokeTokens()
        Analytics().trackEvent("expired_jwt")
        waitFor("sent after 401") { "expired_jwt" in sent() && cached().isEmpty() }
        assertEquals(3, tokens().size)
        assertEquals(listOf("Bearer " + tokens()[1], "Bearer " + tokens()[2]),
            posts("events").takeLast(2).map { it.authorization() })
    }

    @Test
    fun validationErrorDropsAndBroadcastsRejectedEventsAndResendsTheRest() {
        startSdk()
        val good = (1..10).map { "good_$it" }
        // Inserts run in parallel: waiting between groups puts "bad name 2" at index 12.
        (good.take(5) + "bad name").forEach { Analytics().trackEvent(it) }
        waitFor { cached().size == 7 }
        good.drop(5).forEach { Analytics().trackEvent(it) }
        waitFor { cached().size == 12 }
        Analytics().trackEvent("bad name 2")
        waitFor { cached().size == 13 }
        var failed: List<String>? = null
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                @Suppress("UNCHECKED_CAST", "DEPRECATION")
                failed = (intent.getSerializableExtra("CUSTOM_EVENTS") as List<CachedEvent>).map { it.eventName }
                // An upload still runs (the resend), so an app's flush now must not send again.
                CustomEventSender().sendCachedEvents(FlushReason.EVENTS_FLUSH)
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("FAILED_CUSTOM_EVENTS"))
        Robolectric.setupService(TMFirebaseMessagingService::class.java).onNewToken("token-1")
        waitFor("rest resent") { sent().isNotEmpty() && cached().isEmpty() }
        settle()
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        assertEquals(listOf("bad name", "bad name 2"), failed?.sorted())
        assertEquals((listOf("crdl_app_install") + good).sorted(), sent().sorted())
        assertEquals(2, posts("events").size)
    }

    @Test
    fun oneUploadAtATimeAndEveryFailureReleasesIt() {
        startLoggedIn()
        val online = goOffline()
        Analytics().trackEvent("a")
        Analytics().trackEvent("b")
        settle()
        online()
        CustomEventSender().sendCachedEvents(FlushReason.EVENTS_FLUSH)
        CustomEventSender().sendCachedEvents(FlushReason.EVENTS_FLUSH)
        waitFor("one upload") { flushed() }
        settle()
        assertEquals(listOf("a", "b", "crdl_app_install"), sent().sorted())
        assertEquals(2, posts("events").size)

        // An error answer and a network lost before the send keep the events and free the upload.
        server.failNext("events", 500)
        Analytics().trackEvent("c")
        waitFor("error answer") { posts("events").size == 3 }
        settle()
        assertEquals(listOf("c"), cached())
        CustomEventSender().sendCachedEvents(FlushReason.EVENTS_FLUSH)
        goOffline()
        settle()
        online()
        Analytics().trackEvent("d")
        waitFor("sent after failures") { sent().takeLast(2).sorted() == listOf("c", "d") && cached().isEmpty() }
    }

    @Test
    fun oneJwtRequestInFlightAndAFailedOneLetsTheNextGo() {
        startSdk()
        server.failNext("jwt", 500)
        SdkSecurity.getInstance().requestJwt()
        waitFor("failed JWT") { posts("jwt").size == 1 }
        settle()
        SdkSecurity.getInstance().requestJwt()
        SdkSecurity.getInstance().requestJwt()
        waitFor("JWT stored") { prefs.getString(PreferenceKey.JWT_TOKEN).isNotEmpty() }
        settle()
        assertEquals(2, posts("jwt").size)
        assertEquals(tokens().single(), prefs.getString(PreferenceKey.JWT_TOKEN))
    }
}
