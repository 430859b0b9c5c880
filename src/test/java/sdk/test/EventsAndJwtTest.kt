/*
 * Drives the SDK under Robolectric against a local server and checks how tracked custom events are
 * cached, sent in POSTs with account and channel keys and a Bearer JWT, and removed from the cache
 * once sent. Each test first calls startSdk or startLoggedIn. It then tracks events through
 * Analytics or flushes through CustomEventSender, and polls with waitFor until sent names, cache
 * contents or request counts settle before asserting. The tests cover holding events while offline
 * or before a token exists, getting a new JWT when it is missing or rejected, dropping and
 * broadcasting rejected events, one upload and one JWT request at a time, and failures on closed
 * or silent ports.
 */
package sdk.test

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.Analytics
import app.core.HttpMethod
import app.core.ResponseCallback
import app.dependency.DependencyConfiguration
import app.events.CachedEvent
import app.events.FlushReason
import app.network.request.ApiRequest
import app.security.SdkSecurity
import com.pritevan.endpoint.sendcustomevent.helper.CustomEventSender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.prefs.PreferenceKey
import java.net.InetAddress
import java.net.ServerSocket

/** Jobs 3 and 4: custom events over CustomEventSender, and the JWT that they go with. */
@RunWith(RobolectricTestRunner::class)
class EventsAndJwtTest : SdkTestBase() {

    @Test
    fun appEventGoesInOneBulkPostWithKeysAndJwtAndLeavesTheCache() {
        startLoggedIn()
        Analytics().trackEvent("purchase", "mc-1", mapOf("sku" to "A1"))
        // Both conditions must hold before the request list and cache are read, so the assertions
        // below see this upload after it has finished.
        waitFor("event sent") { "purchase" in sentNames() && flushed() }
        val post = requests("events").last()
        assertEquals("POST", post.method())
        // The two headers are compared as one pair, so a failure prints both values together.
        assertEquals("account-key" to "channel-key", post.accountKey() to post.channelKey())
        // single() throws unless exactly one JWT was issued, so this also proves the event did not
        // ask for a second token.
        assertEquals("Bearer " + tokens().single(), post.authorization())
        val event = server.events().last()
        assertEquals(prefs.getString(PreferenceKey.DEVICE_ID), event.getString("deviceId"))
        assertEquals("mc-1" to "A1", event.getString("mcID") to event.getJSONObject("properties").getString("sku"))
        assertTrue(event.getString("timestamp").isNotEmpty())
        // An empty list means the sent event was deleted from the cache after the POST.
        assertEquals(emptyList<String>(), cached())
    }

    @Test
    fun eventCachedAsAnUploadEndsIsNotTakenForAnEmptyCache() {
        startLoggedIn()
        Analytics().trackEvent("first")
        // Polls with its own ten-second deadline and idles the main looper only until "first"
        // appears, so the later steps decide when the pending answer and count run.
        val end = System.currentTimeMillis() + 10_000
        while ("first" !in sentNames() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle() // the answer: the sent event is deleted and counted
        Thread.sleep(300) // the count (0) waits on the main looper while a new event comes
        // This event is tracked while the stale count of 0 is still queued, so it is sent only if
        // that count is not taken to mean an empty cache.
        Analytics().trackEvent("second")
        waitFor("second sent") { "second" in sentNames() }
    }

    @Test
    fun noNetworkOrNoContactKeepsEventsUntilTheyComeBack() {
        startSdk()
        Analytics().trackEvent("before_contact")
        settle()
        // Before any token exists, both the install event and the tracked one stay cached; they
        // are compared as a set because their cache order is not fixed.
        assertEquals(setOf("crdl_app_install", "before_contact"), cached().toSet())
        newToken()
        waitFor("sent after contact") { flushed() }
        // Sorted, because only which events went out is checked, not their order.
        assertEquals(listOf("before_contact", "crdl_app_install"), sentNames().sorted())

        goOffline()
        Analytics().trackEvent("offline")
        settle()
        assertEquals(listOf("offline"), cached())
        // Still one events request, so being offline produced no POST attempt for "offline".
        assertEquals(1, requests("events").size)
        goOnline()
        waitFor("sent when network is back") { "offline" in sentNames() && cached().isEmpty() }
    }

    @Test
    fun missingOrExpiredJwtAsksForANewOneAndTheEventsGoWithIt() {
        startLoggedIn()
        // Removing the stored JWT makes the next upload find no token.
        prefs.remove(PreferenceKey.JWT_TOKEN)
        Analytics().trackEvent("without_jwt")
        waitFor("sent with a new JWT") { "without_jwt" in sentNames() && flushed() }
        // Two tokens: the one from login and the one requested because the stored JWT was gone.
        assertEquals(2, tokens().size)
        assertEquals("Bearer " + tokens()[1], requests("events").last().authorization())

        // The server now rejects every token issued so far, so the next POST with tokens()[1]
        // fails and a third token is fetched.
        server.revokeTokens()
        Analytics().trackEvent("expired_jwt")
        waitFor("sent after 401") { "expired_jwt" in sentNames() && cached().isEmpty() }
        assertEquals(3, tokens().size)
        // The last two POSTs are the rejected try with the second token and the retry with the
        // third.
        assertEquals(listOf("Bearer " + tokens()[1], "Bearer " + tokens()[2]),
            requests("events").takeLast(2).map { it.authorization() })
    }

    @Test
    fun validationErrorDropsAndBroadcastsRejectedEventsAndResendsTheRest() {
        startSdk()
        val good = (1..10).map { "good_$it" }
        // Inserts run in parallel: waiting between groups puts "bad name 2" at index 12.
        (good.take(5) + "bad name").forEach { Analytics().trackEvent(it) }
        // 7 = five good events, "bad name" and the install event cached at start.
        waitFor { cached().size == 7 }
        good.drop(5).forEach { Analytics().trackEvent(it) }
        // 12 = the 7 above plus the other five good events.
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
        // The new token starts the upload of all 13 cached events.
        newToken()
        waitFor("rest resent") { sentNames().isNotEmpty() && cached().isEmpty() }
        settle()
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        assertEquals(listOf("bad name", "bad name 2"), failed?.sorted())
        assertEquals((listOf("crdl_app_install") + good).sorted(), sentNames().sorted())
        // Two requests: the batch the server rejected, then the resend of the eleven accepted
        // events.
        assertEquals(2, requests("events").size)
    }

    @Test
    fun oneUploadAtATimeAndEveryFailureReleasesIt() {
        startLoggedIn()
        goOffline()
        Analytics().trackEvent("a")
        Analytics().trackEvent("b")
        settle()
        // tell = false restores the network without notifying the SDK, so only the two explicit
        // flushes below start an upload.
        goOnline(tell = false)
        CustomEventSender().sendCachedEvents(FlushReason.EVENTS_FLUSH)
        CustomEventSender().sendCachedEvents(FlushReason.EVENTS_FLUSH)
        waitFor("one upload") { flushed() }
        settle()
        assertEquals(listOf("a", "b", "crdl_app_install"), sentNames().sorted())
        // A third request would mean the second flush started its own upload while the first was
        // still running.
        assertEquals(2, requests("events").size)

        // An error answer and a network lost before the send keep the events and free the upload.
        server.failNext("events", 500)
        Analytics().trackEvent("c")
        // 3 = the two requests above plus the one answered with 500.
        waitFor("error answer") { requests("events").size == 3 }
        settle()
        assertEquals(listOf("c"), cached())
        // Flushes and then drops the network before the send can go out, the second failure that
        // must release the upload.
        CustomEventSender().sendCachedEvents(FlushReason.EVENTS_FLUSH)
        goOffline()
        settle()
        goOnline(tell = false)
        Analytics().trackEvent("d")
        // "c" and "d" both go out once the network is back, so neither failure left the upload
        // held.
        waitFor("sent after failures") { sentNames().takeLast(2).sorted() == listOf("c", "d") && cached().isEmpty() }
    }

    @Test
    fun aFailedRequestLeavesTheOthersOnItsSenderAndASilentServerFailsInTime() {
        startSdk()
        // Sends raw requests straight through the request sender, outside the events path.
        val sender = DependencyConfiguration.getInstance().requestSenderFactory()
        val results = mutableListOf<String>()
        fun callback(name: String) = object : ResponseCallback {
            override fun onSuccess(response: String) { results += "$name ok" }
            override fun onErrorResponse(response: String) { results += "$name refused" }
            override fun onError(error: String, onExpired: (() -> Unit)?) { results += "$name failed" }
        }
        val host = InetAddress.getLoopbackAddress().hostAddress
        // Backlog 1 on loopback: the socket accepts the connection but never writes, so the TLS
        // handshake for the https URL gets no reply.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            silent.soTimeout = 10_000
            sender.send(ApiRequest(null, "https://$host:${silent.localPort}/", HttpMethod.GET), callback("slow"))
            silent.accept().use {
                // Binds an ephemeral port and closes it at once, giving a port with no listener,
                // so the connection is refused.
                val closedPort = ServerSocket(0).run { close(); localPort }
                sender.send(ApiRequest(null, "https://$host:$closedPort/", HttpMethod.GET), callback("closed"))
                // The closed port fails first even though the slow request was sent earlier, so
                // the sender does not wait behind the stuck request.
                waitFor("closed port's failure") { results == listOf("closed failed") }
                settle()
                // The slow request still gets its answer: a failure once the server stays silent too long.
                waitFor("silent server's failure", 20_000) { results == listOf("closed failed", "slow failed") }
            }
        }
    }

    @Test
    fun oneJwtRequestInFlightAndAFailedOneLetsTheNextGo() {
        startSdk()
        server.failNext("jwt", 500)
        SdkSecurity.getInstance().requestJwt()
        // Waits until the server has answered the first JWT request with 500.
        waitFor("failed JWT") { requests("jwt").size == 1 }
        settle()
        SdkSecurity.getInstance().requestJwt()
        // Two back-to-back calls: while one JWT request is in flight, the second must not start
        // another.
        SdkSecurity.getInstance().requestJwt()
        waitFor("JWT stored") { prefs.getString(PreferenceKey.JWT_TOKEN).isNotEmpty() }
        settle()
        // 2 = the failed request plus one shared by both later calls.
        assertEquals(2, requests("jwt").size)
        assertEquals(tokens().single(), prefs.getString(PreferenceKey.JWT_TOKEN))
    }
}
