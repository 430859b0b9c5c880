/*
 * Exercises in-app messages from start to finish. A simulated FCM push names a message, the SDK
 * fetches its HTML from the test server, and then starts InAppMessageActivity, attaches a banner
 * view to the current activity, stores the message for later, or skips it when expired. Private
 * helpers build the push data, take the started activity intent, find banner views by class name
 * and replay an upward swipe with drawn frames. Tests advance the main looper's clock to step
 * through banner timers, then check tracked events, stored messages, the fetch queue and the
 * screen layout.
 */
package sdk.test

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.inapp.InAppMessageData
import app.inapp.InAppMessageCallback
import app.inapp.fetch.InAppMessageFetcher
import com.google.firebase.messaging.RemoteMessage
import com.lorvira.TMFirebaseMessagingService
import com.pritevan.inappmessaging.DisplayType
import com.pritevan.inappmessaging.InAppMessage
import com.pritevan.inappmessaging.InAppMessageActivity
import com.pritevan.inappmessaging.MessageType
import com.pritevan.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Jobs 8 and 9: in-app messages named in pushes, fetched, queued, and shown as screens or banners. */
@RunWith(RobolectricTestRunner::class)
class InAppMessageTest : SdkTestBase() {
    /**
     * The button calls the "Android" bridge with a deep link and a custom event name; the
     * action-click test calls the same method with the same two arguments.
     */
    private val html = "<html><body><button onclick=\"Android.actionClick('shop://item/1','promo_tap')\">Buy</button></body></html>"
    /**
     * A getter, so each use fetches the shadow of the main looper afresh.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun foregroundAndLoggedIn(): ActivityController<Activity> {
        startSdk()
        val controller = activity()
        looper.idleFor(Duration.ofSeconds(1)) // the app open's look for stored messages finds none
        newToken()
        // Every test below starts from this state: an activity in the foreground and a logged-in
        // SDK.
        waitFor("logged in") { loggedIn() }
        return controller
    }

    private fun push(mcId: String, type: String, vararg more: Pair<String, String>) {
        // The server learns the message HTML before the push names it, so the fetch the push
        // starts can find it.
        server.registerInApp(mcId, html)
        // Later pairs override earlier keys in a map sum, so passing "displayType" to
        // "displayOnAppOpenEvent" replaces "displayImmediately".
        val data = mapOf("in-app" to "true", "mcID" to mcId, "type" to type,
            "displayType" to "displayImmediately", "notificationType" to "in-app") + more
        // Robolectric builds the messaging service, and the message is handed to onMessageReceived
        // directly, as a delivered FCM message would be.
        Robolectric.setupService(TMFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build())
    }

    private fun startedInApp(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so the lambda keeps the first
        // non-null one it gets.
        waitFor("in-app screen started") { intent = shadowOf(app).nextStartedActivity; intent != null }
        assertEquals(InAppMessageActivity::class.java.name, intent!!.component!!.className)
        return intent!!
    }

    /**
     * The screen's message payload travels as a serializable extra under "IN_APP_MESSAGE".
     */
    private fun mcIdOf(intent: Intent) = (intent.getSerializableExtra("IN_APP_MESSAGE") as InAppMessageData).mcId

    private fun banners(activity: Activity): List<View> {
        val root = activity.window.decorView.rootView as ViewGroup
        // Only direct children of the root view whose class is named BannerView are counted.
        return (0 until root.childCount).map { root.getChildAt(it) }.filter { it.javaClass.simpleName == "BannerView" }
    }

    /**
     * The UK locale, the GMT zone and a literal 'Z' give a UTC stamp such as
     * "2030-01-01T00:00:00Z", the same form the pushes use.
     */
    private fun expiry(millisFromNow: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(System.currentTimeMillis() + millisFromNow))

    /** A fling upward over the view, with the frames that the display draws meanwhile. */
    private fun swipeUp(root: View, view: View) {
        // The gesture starts at the view's centre in window coordinates.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val t0 = SystemClock.uptimeMillis()
        for (i in 0..9) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 9 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Ten events 10 ms apart, each 15 px higher than the one before, move 135 px up in 90
            // ms: DOWN, eight MOVEs, then UP.
            root.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 10L * i, action, at[0] + view.width / 2f, at[1] + view.height / 2f - 15f * i, 0))
        }
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        // Sixty 16 ms frames, about one second, each drawn, so any animation the gesture starts
        // can run to its end.
        repeat(60) { looper.idleFor(Duration.ofMillis(16)); root.draw(canvas) }
    }

    @Test
    fun pushedModalIsFetchedAndShownInItsScreen() {
        foregroundAndLoggedIn()
        push("promo 1", "modal")
        val intent = startedInApp()
        // The space in "promo 1" arrives URL-encoded as "promo+1" in the fetch.
        assertEquals(listOf("promo+1"), fetched().filter { it.startsWith("promo") })

        val screen = Robolectric.buildActivity(InAppMessageActivity::class.java, intent).setup().get()
        assertEquals(html, shadowOf(screen.findViewById<WebView>(R.id.wv_in_app_message)).lastLoadDataWithBaseURL.data)
        val card = screen.findViewById<View>(R.id.cv_in_app_message).layoutParams as ViewGroup.MarginLayoutParams
        val size = screen.resources.displayMetrics
        // Modal margins are 15% of the height on top, 20% on the bottom and 10% of the width on
        // each side; on an 800 px high display the top is 120 and the bottom 160.
        assertEquals(listOf(size.heightPixels * 15 / 100, size.widthPixels * 10 / 100, size.heightPixels * 20 / 100, size.widthPixels * 10 / 100),
            listOf(card.topMargin, card.leftMargin, card.bottomMargin, card.rightMargin))
        screen.findViewById<View>(R.id.iv_close_in_app_message).performClick()
        assertTrue(screen.isFinishing)
        // Showing and closing the screen each track an event carrying the message's mcId.
        awaitTracked("crdl_in_app_message_shown" to "promo 1", "crdl_in_app_message_manual_dismiss" to "promo 1")
    }

    @Test
    fun marginsFollowTheMessageType() {
        foregroundAndLoggedIn()
        val margins = mutableMapOf<MessageType, List<Int>>()
        for (type in listOf(MessageType.BANNER_UP, MessageType.BANNER_BOTTOM, MessageType.FULLSCREEN)) {
            // Each message type's value also serves as its mcId, so the three fetches ask for
            // different messages.
            server.registerInApp(type.value, html)
            InAppMessageFetcher().fetch(InAppMessage(type.value, type, DisplayType.DISPLAY_IMMEDIATELY, null, 0L), object : InAppMessageCallback {
                override fun onSuccess(data: InAppMessageData) {
                    margins[type] = listOf(data.marginTop, data.marginLeft, data.marginBottom, data.marginRight)
                }
                override fun onError(error: String, onDone: (() -> Unit)?) = throw AssertionError(error)
                override fun onLogicError(response: String, onDone: (() -> Unit)?) = throw AssertionError(response)
            })
        }
        waitFor("fetched") { margins.size == 3 }
        // Top banners get a large bottom margin and bottom banners a large top margin, which sets
        // where each sits; fullscreen has none.
        assertEquals(mapOf(MessageType.BANNER_UP to listOf(5, 5, 80, 5), MessageType.BANNER_BOTTOM to listOf(80, 5, 5, 5),
            MessageType.FULLSCREEN to listOf(0, 0, 0, 0)), margins)
    }

    @Test
    fun messageThatCannotShowNowIsStoredOrSkipped() {
        foregroundAndLoggedIn()
        // An expiry in 2001 has already passed when the message arrives.
        push("expired", "modal", "expirationTime" to "2001-01-01T00:00:00Z")
        // An app-open message with an expiry in 2030 waits in storage instead of showing now.
        push("on-open", "fullscreen", "displayType" to "displayOnAppOpenEvent", "expirationTime" to "2030-01-01T00:00:00Z")
        // The expired message is still fetched but, as checked further down, never stored.
        waitFor("fetched in the foreground") { "on-open" in stored("inappmessage") && "expired" in fetched() }
        settle(500)
        // Trimming memory with TRIM_MEMORY_UI_HIDDEN puts the app in the background, so the next
        // push is stored rather than shown.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        push("in-background", "modal")
        waitFor("stored in the background") { "in-background" in stored("inappmessage") }
        assertTrue("expired" !in stored("inappmessage"))
        // None of the three pushes started a screen.
        assertNull(shadowOf(app).nextStartedActivity)
        // The next app open shows what was stored meanwhile.
        activity()
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("in-background", mcIdOf(startedInApp()))
    }

    @Test
    fun failedFetchIsQueuedAndTheQueueDrainsOneByOne() {
        foregroundAndLoggedIn()
        server.failNext("inapp/queued-1", 500)
        push("queued-1", "modal")
        // The error answer leaves the message in the fetch queue instead of dropping it.
        waitFor("queued after an error answer") { stored("fetchinappmessage") == listOf("queued-1") }
        goOffline()
        push("queued-2", "modal")
        waitFor("queued without network") { stored("fetchinappmessage").size == 2 }

        goOnline()
        waitFor("queue drained") { stored("fetchinappmessage").isEmpty() && "queued-1" in stored("inappmessage") }
        // The log shows the failed first try, then the drain fetching queued-2 before queued-1;
        // the first one fetched is shown and the other is stored, because a screen is already up.
        assertEquals(listOf("queued-1", "queued-2", "queued-1"), fetched().filter { it.startsWith("queued") })
        assertEquals("queued-2", mcIdOf(startedInApp()))
    }

    @Test
    fun oneScreenAtATimeDismissedOnceThenTheNextUnexpiredShows() {
        foregroundAndLoggedIn()
        push("shown", "modal")
        val screen = Robolectric.buildActivity(InAppMessageActivity::class.java, startedInApp()).setup()
        // Both pushes arrive while a screen is showing, so they are stored and no second screen
        // starts.
        push("waiting", "fullscreen")
        push("expiring", "modal", "expirationTime" to expiry(3_000))
        waitFor("others stored") { stored("inappmessage").containsAll(listOf("waiting", "expiring")) }
        assertNull(shadowOf(app).nextStartedActivity)

        // Offline, tracked events stay in the local events table, so the SQL below can count the
        // dismiss rows.
        goOffline()
        // Back press, a tap on the parent and the close button all try to dismiss; only one
        // dismiss event may be recorded.
        screen.get().onBackPressed()
        screen.get().findViewById<View>(R.id.vg_in_app_parent).performClick()
        screen.get().findViewById<View>(R.id.iv_close_in_app_message).performClick()
        // Longer than the three-second expiry, so "expiring" is out of date when the screen
        // closes.
        Thread.sleep(3_200)
        assertEquals(listOf("crdl_in_app_message_manual_dismiss" to "shown"),
            rows("SELECT EVENT_NAME, MC_ID FROM events WHERE MC_ID = 'shown' AND EVENT_NAME LIKE '%dismiss'"))
        screen.pause().stop().destroy()
        // After the screen is destroyed, the stored message that has not expired shows next.
        assertEquals("waiting", mcIdOf(startedInApp()))
    }

    @Test
    fun actionClickOpensTheDeepLinkAndTracksTheClick() {
        foregroundAndLoggedIn()
        // Lets a view intent with the "shop" scheme be handled, so opening the deep link can
        // succeed.
        handleScheme("shop")
        push("promo", "modal")
        val screen = Robolectric.buildActivity(InAppMessageActivity::class.java, startedInApp()).setup().get()
        val bridge = shadowOf(screen.findViewById<WebView>(R.id.wv_in_app_message)).getJavascriptInterface("Android")
        // Calls the bridge method by reflection with the same arguments the HTML button passes.
        bridge.javaClass.getMethod("actionClick", String::class.java, String::class.java).invoke(bridge, "shop://item/1", "promo_tap")

        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "shop://item/1", opened.action to opened.dataString)
        assertTrue(screen.isFinishing)
        // Three events: the click with the message's mcId, the custom "promo_tap" event with no
        // mcId, and the dismiss that closing the screen causes.
        awaitTracked("crdl_message_click" to "promo", "promo_tap" to null, "crdl_in_app_message_manual_dismiss" to "promo")
    }

    @Test
    fun pushedBannerAttachesToTheCurrentActivityAndLeavesAfter15Seconds() {
        val activity = foregroundAndLoggedIn().get()
        push("banner", "banner_up")
        waitFor("banner attached") { banners(activity).size == 1 }
        // Fourteen seconds in, the banner is still attached.
        looper.idleFor(Duration.ofSeconds(14))
        assertEquals(1, banners(activity).size)
        // At 16 seconds it is gone, so the automatic dismiss falls between 14 and 16 seconds.
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(0, banners(activity).size)
        awaitTracked("crdl_in_app_message_shown" to "banner", "crdl_in_app_message_auto_dismiss" to "banner")
    }

    @Test
    fun bannerShownWhileNoScreenIsCurrentAttachesOnTheNextResume() {
        val controller = foregroundAndLoggedIn()
        controller.pause()
        // Marks the activity as paused, so no screen counts as current when the push arrives.
        markPaused(controller.get(), true)
        push("late-banner", "banner_up")
        // The banner counts as shown even with no activity to attach to.
        awaitTracked("crdl_in_app_message_shown" to "late-banner")
        markPaused(controller.get(), false)
        controller.resume()
        waitFor("banner attached on resume") { banners(controller.get()).size == 1 }
    }

    @Test
    fun bannerTimerPausesWithTheActivityAndTheNextBannerShowsAfterASwipe() {
        val controller = foregroundAndLoggedIn()
        val activity = controller.get()
        push("bottom-banner", "banner_bottom")
        waitFor("bottom banner attached") { banners(activity).size == 1 }
        push("top-banner", "banner_up")
        waitFor("top banner stored") { "top-banner" in stored("inappmessage") }

        // Ten seconds of the bottom banner's time pass while the activity is resumed.
        looper.idleFor(Duration.ofSeconds(10))
        controller.pause()
        // Thirty paused seconds would be far past the timer if they counted.
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(0, banners(activity).size)
        controller.resume()
        looper.idleFor(Duration.ofSeconds(4))
        // Still attached after 10 + 4 = 14 resumed seconds, so the paused time was not counted.
        assertEquals(1, banners(activity).size)
        looper.idleFor(Duration.ofSeconds(2))
        // Two more seconds bring the resumed time to 16, past the dismiss point.
        awaitTracked("crdl_in_app_message_auto_dismiss" to "bottom-banner")

        // With the bottom banner gone, the stored top banner attaches next.
        waitFor("top banner attached") { banners(activity).size == 1 }
        // A short idle lets the new banner lay out before the swipe reads its position and size.
        looper.idleFor(Duration.ofMillis(100))
        // The swipe targets the first child of the banner's parent layout.
        swipeUp(activity.window.decorView, banners(activity)[0].findViewById<ViewGroup>(R.id.vg_in_app_parent).getChildAt(0))
        assertEquals(0, banners(activity).size)
        awaitTracked("crdl_in_app_message_manual_dismiss" to "top-banner")
    }
}
