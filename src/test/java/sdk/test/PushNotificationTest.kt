/*
 * Drives pushes through the messaging service with Robolectric and checks three outputs: the
 * notifications the shadow NotificationManager holds, the callbacks recorded in heard, and the
 * events the base class reports as tracked. Each test calls start first, so the listener and the
 * channel exist before any message arrives. Taps and dismissals are replayed by handing the
 * receivers the intents saved inside the posted notification's pending intents. The click and
 * dismiss paths therefore run on the same RemoteMessage the service attached. Helpers build
 * data-only messages and read the mcID back out of the REMOTE_MESSAGE extra.
 */
package sdk.test

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import app.inapp.InAppMessageData
import app.storage.db.dao.inappmessage.InAppMessageDao
import com.google.firebase.messaging.RemoteMessage
import com.lorvira.TMFirebaseMessagingService
import com.pritevan.inappmessaging.DisplayType
import com.pritevan.inappmessaging.MessageType
import com.pritevan.notification.NotificationConfig
import com.pritevan.notification.NotificationHelper
import com.pritevan.notification.receiver.NotificationClickedReceiver
import com.pritevan.notification.receiver.NotificationDismissedReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.prefs.PreferenceKey
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Jobs 10 and 11: pushes through the messaging service, their notifications, receivers and deep links. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest : SdkTestBase() {

    /** The app's listener, recording what it is told. */
    private val heard = mutableListOf<String>()
    /**
     * Each callback becomes one string keyed by the message's mcID, so tests can compare heard
     * against an exact list in call order. A message without an mcID shows up as "null".
     */
    private val config = object : NotificationConfig {
        override fun onNewToken(token: String) { heard += "token $token" }
        override fun onNotificationReceived(remoteMessage: RemoteMessage, isAppInForeground: Boolean) {
            // The foreground flag is recorded because the tests tell background delivery from
            // foreground delivery by it. It stays false until a test starts an activity.
            heard += "received ${remoteMessage.data["mcID"]} foreground=$isAppInForeground"
        }
        override fun onNotificationClicked(remoteMessage: RemoteMessage) { heard += "clicked ${remoteMessage.data["mcID"]}" }
        override fun onNotificationDismissed(remoteMessage: RemoteMessage) { heard += "dismissed ${remoteMessage.data["mcID"]}" }
    }

    /**
     * A getter rather than a stored value, so each read wraps the manager of the current test's
     * application.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun start() {
        // The listener is attached right after startSdk returns and before any delivery; a push
        // delivered earlier would not be recorded in heard.
        startSdk().notificationConfig = config
        // What the SDK's start does when the app enables notifications (its Firebase token listener needs the app's Firebase).
        NotificationHelper().createNotificationChannel(app)
    }

    /**
     * Only the data map matters to the SDK here. If the same key is passed twice, mapOf keeps the
     * last value.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build()

    /**
     * Every delivery builds a fresh service instance, created through its lifecycle, and calls
     * onMessageReceived synchronously on the test thread. Any notification it posts is therefore
     * visible as soon as this returns.
     */
    private fun deliver(vararg data: Pair<String, String>) =
        Robolectric.setupService(TMFirebaseMessagingService::class.java).onMessageReceived(message(*data))

    /**
     * The !! fails the test when a pending intent carries no REMOTE_MESSAGE extra. A message that
     * has no mcID yields null instead.
     */
    private fun mcIdIn(pending: PendingIntent) =
        shadowOf(pending).savedIntent.getParcelableExtra<RemoteMessage>("REMOTE_MESSAGE")!!.data["mcID"]

    @Test
    fun pushIsPostedOnTheSdkChannelWithItsImageAndTracked() {
        start()
        deliver("mcID" to "n1", "notificationType" to "push", "title" to "Sale", "subtitle" to "Today", "body" to "All -20%",
            "imageURL" to server.baseUrl() + "images/64x32.png")

        val posted = notifications.allNotifications.single()
        // The notification must be posted on the SDK's own channel. That channel is the single one
        // created by start.
        assertEquals("10011", posted.channelId)
        assertEquals(app.getString(com.pritevan.sdk.R.string.channel_name), notifications.notificationChannels.single().name)
        assertEquals(listOf("Sale", "Today", "All -20%"), listOf(Notification.EXTRA_TITLE, Notification.EXTRA_SUB_TEXT,
            Notification.EXTRA_TEXT).map { posted.extras.getCharSequence(it).toString() })
        val picture = posted.extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE)!!
        assertEquals(64 to 32, picture.width to picture.height)
        // Both the content intent and the delete intent must carry n1, so a click and a dismissal
        // report the same message.
        assertEquals("n1" to "n1", mcIdIn(posted.contentIntent) to mcIdIn(posted.deleteIntent))
        // foreground=false because this test never starts an activity.
        assertEquals(listOf("received n1 foreground=false"), heard)
        // Tracking happens off the test thread, so this polls. An event counts whether the server
        // already took it or it is still cached.
        awaitTracked("crdl_notification_delivered_in_background" to "n1")
    }

    @Test
    fun tappedNotificationIsTrackedAndOpensItsDeepLink() {
        start()
        // Without an activity registered for the shop scheme, the deep link would have nothing to
        // resolve to.
        handleScheme("shop")
        deliver("mcID" to "n2", "notificationType" to "push", "title" to "Sale", "deepLink" to """{"url":"shop://item/2"}""")
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent

        // The receiver is called directly with the saved intent, the same one the content
        // PendingIntent would deliver.
        NotificationClickedReceiver().onReceive(app, tap)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "shop://item/2", opened.action to opened.dataString)
        assertEquals(listOf("received n2 foreground=false"), heard)
        // The click event is expected to carry n2, while the tap event is expected with no mcID.
        awaitTracked("crdl_message_click" to "n2", "crdl_notification_tap" to null)
    }

    @Test
    fun dismissedNotificationIsTrackedAndToldToTheApp() {
        start()
        deliver("mcID" to "n3", "notificationType" to "push", "title" to "Sale")
        // Calls the dismiss receiver with the intent saved in the notification's delete
        // PendingIntent.
        NotificationDismissedReceiver().onReceive(app, shadowOf(notifications.allNotifications.single().deleteIntent).savedIntent)
        assertEquals(listOf("received n3 foreground=false", "dismissed n3"), heard)
        awaitTracked("crdl_notification_dismissed" to "n3")
    }

    @Test
    fun newTokenIsStoredSentWithTheContactAndToldToTheApp() {
        start()
        // A lambda, so every call re-reads the contacts the server received since this test's
        // mark.
        val tokensSent = { sentContacts().map { it.optString("token") } }
        val service = Robolectric.setupService(TMFirebaseMessagingService::class.java)
        // The token is already in preferences when onNewToken returns, which is why the next line
        // checks it without waiting.
        service.onNewToken("push-token-1")
        assertEquals("push-token-1", prefs.getString(PreferenceKey.FIREBASE_TOKEN))
        waitFor("contact sent") { tokensSent() == listOf("push-token-1") }
        service.onNewToken("push-token-1")
        service.onNewToken("push-token-2")
        waitFor("second contact sent") { "push-token-2" in tokensSent() }
        assertEquals(listOf("push-token-1", "push-token-2"), tokensSent())
        assertEquals(listOf("token push-token-1", "token push-token-1", "token push-token-2"), heard)
    }

    @Test
    fun inAppPushIsHandedOffAndNotifiesOnlyWhenBothInTheBackground() {
        start()
        // Each in-app id is registered on the server so that fetching its content succeeds.
        val inApps = setOf("in-app-only", "both-background", "both-foreground")
        inApps.forEach { server.registerInApp(it, "<p/>") }
        deliver("mcID" to "plain", "title" to "no type")
        deliver("in-app" to "true", "mcID" to "in-app-only", "notificationType" to "in-app", "type" to "modal")
        // The uppercase TRUE must still count as an in-app flag. This message is also the one
        // expected to post a notification, since the app is still in the background.
        deliver("in-app" to "TRUE", "mcID" to "both-background", "notificationType" to "both", "type" to "modal")
        // Starting an activity moves the app to the foreground for both deliveries that follow.
        activity()
        // A "both" message arriving in the foreground posts no notification; only the in-app part
        // is handled.
        deliver("in-app" to "true", "mcID" to "both-foreground", "notificationType" to "both", "type" to "modal")
        deliver("mcID" to "push-foreground", "notificationType" to "push")

        assertEquals(setOf("both-background", "push-foreground"),
            notifications.allNotifications.map { mcIdIn(it.contentIntent) }.toSet())
        assertEquals(listOf("received both-background foreground=false", "received push-foreground foreground=true"), heard)
        // Waits until all three in-app ids have been fetched and exactly two of them sit in the
        // inappmessage table.
        waitFor("in-app messages fetched, one shown, two stored") {
            fetched().containsAll(inApps) && stored("inappmessage").count { it in inApps } == 2
        }
        val delivered = listOf("crdl_notification_delivered_in_background" to "both-background",
            "crdl_notification_delivered_in_foreground" to "push-foreground")
        awaitTracked(*delivered.toTypedArray())
        // Besides the two expected events, no other delivered event may exist for these ids, for
        // plain or for push-foreground.
        assertEquals(delivered.toSet(), tracked().filter { it.first.contains("delivered") && it.second in inApps + "plain" + "push-foreground" }.toSet())
    }

    @Test
    fun eachNotificationCarriesItsOwnMessageAndAnImageOnlyWhenItLoads() {
        start()
        deliver("mcID" to "first", "title" to "first", "notificationType" to "push", "imageURL" to server.baseUrl() + "images/0x0.png")
        deliver("mcID" to "second", "title" to "second", "notificationType" to "push")
        // An image server that takes the connection but never answers.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val image = "http://${silent.inetAddress.hostAddress}:${silent.localPort}/a.png"
            // Created on the test thread, while onMessageReceived runs on another thread below.
            val service = Robolectric.setupService(TMFirebaseMessagingService::class.java)
            // The socket accepts one pending connection but never answers. The bounded get makes a
            // hanging image load fail the test with a TimeoutException instead of blocking the
            // run.
            Executors.newSingleThreadExecutor().submit { service.onMessageReceived(message("mcID" to "third", "title" to "third",
                "notificationType" to "push", "imageURL" to image)) }.get(30, TimeUnit.SECONDS)
        }
        val posted = notifications.allNotifications.associateBy { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
        assertEquals(setOf("first", "second", "third"), posted.keys)
        posted.forEach { (mcId, it) -> assertEquals(mcId to mcId, mcIdIn(it.contentIntent) to mcIdIn(it.deleteIntent)) }
        // The elvis yields null only when neither first nor third has a picture, so the single
        // assertNull covers both.
        assertNull(posted["first"]!!.extras.get(Notification.EXTRA_PICTURE) ?: posted["third"]!!.extras.get(Notification.EXTRA_PICTURE))
    }

    @Test
    fun tapWithoutDeepLinkGoesToTheAppAndHidesTheStoredInApp() {
        start()
        handleScheme("shop")
        // Two stored modal in-app messages, identical apart from their mcID.
        for (mcId in listOf("hidden", "kept")) InAppMessageDao().insert(InAppMessageData(mcId, "<p/>", MessageType.MODAL,
            DisplayType.DISPLAY_ON_APP_OPEN_EVENT, 0, 0, 0, 0, null, 0L))
        waitFor("stored") { stored("inappmessage").containsAll(listOf("hidden", "kept")) }
        val receiver = NotificationClickedReceiver()
        // The hide-in-app value on this tap is expected to remove the stored in-app message with
        // the same mcID. kept receives no such flag.
        receiver.onReceive(app, Intent().putExtra("REMOTE_MESSAGE", message("mcID" to "hidden", "inactiveSessionDisplay" to "hide-in-app")))
        receiver.onReceive(app, Intent().putExtra("REMOTE_MESSAGE", message("mcID" to "kept")))
        // No activity handles the nowhere scheme, so the tap is expected to open fallbackUrl
        // instead.
        receiver.onReceive(app, Intent().putExtra("REMOTE_MESSAGE",
            message("mcID" to "fallback", "deepLink" to """{"url":"nowhere://x","fallbackUrl":"shop://home"}""")))

        // The first recorded activity start is the fallback's. The next line shows it is the only
        // start recorded for the three taps.
        assertEquals("shop://home", shadowOf(app).nextStartedActivity.dataString)
        assertNull(shadowOf(app).nextStartedActivity)
        // Only the first two taps reach the listener; the fallback tap adds nothing to heard.
        assertEquals(listOf("clicked hidden", "clicked kept"), heard)
        // Removal happens in the background, so it is polled, while kept must survive it.
        waitFor("hidden removed") { "hidden" !in stored("inappmessage") }
        assertTrue("kept" in stored("inappmessage"))
    }
}
