package example

import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import app.storage.db.SendingState
import com.google.firebase.messaging.RemoteMessage
import com.lorvira.TMFirebaseMessagingService
import com.pritevan.endpoint.sendcustomevent.helper.EventSenderService
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import standin.StandInServer
import storage.prefs.AndroidContext
import storage.prefs.PreferenceKey

/**
 * Runs ExampleApplication with Robolectric as the host, doing what Android and Firebase would:
 * start the app, resume an activity, deliver a push token and a push message, tap the
 * notification, send the app to the background. Prints what the stand-in backend received.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
// The backend starts before the app, so the JVM's own TLS serves both sides.
@ConscryptMode(ConscryptMode.Mode.OFF)
class ExampleDriver {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Android starts the providers named in the manifest, here the process lifecycle's.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val events = EventSenderService::class.java
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, events), Robolectric.setupService(events).onBind(null)
        )
        println("host: activity resumed")
        Robolectric.buildActivity(Activity::class.java).setup()
        val messaging = Robolectric.setupService(TMFirebaseMessagingService::class.java)
        println("host: push token delivered")
        messaging.onNewToken("example-push-token")
        waitUntil { server.contacts().isNotEmpty() }
        waitForUpload("crdl_app_open")
        println("host: push message delivered")
        messaging.onMessageReceived(
            RemoteMessage.Builder("example@push").setData(
                mapOf("mcID" to "example-mc-1", "notificationType" to "notification", "title" to "Hello", "body" to "From the example")
            ).build()
        )
        waitForUpload("crdl_notification_delivered_in_foreground")
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        println("host: notification \"${shadowOf(notification).contentTitle}\" tapped")
        // Android hands the tap to the receiver that the notification's PendingIntent names.
        val tap = shadowOf(notification.contentIntent).savedIntent
        (Class.forName(tap.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, tap)
        waitForUpload("crdl_notification_tap")
        println("host: app sent to the background")
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        waitUntil { server.events().any { it.getString("event") == "crdl_app_close" } }

        println("\nThe stand-in backend received:")
        server.received().forEach { println("  ${it.method()} /${it.path()}  ${it.body()}") }
    }

    /**
     * On a device, time passes between one step and the next: the events that a step cached are
     * stored before the SDK's main thread goes on, and the SDK finishes the upload under way and
     * reports its cache of events empty again. An event cached during an upload would wait for the
     * next flush.
     */
    private fun waitForUpload(event: String) {
        Thread.sleep(200)
        waitUntil {
            server.events().any { it.getString("event") == event } && !SendingState.sendingFlag.get() &&
                AndroidContext(RuntimeEnvironment.getApplication()).getBoolean(PreferenceKey.IS_CACHED_EVENTS_EMPTY)
        }
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "the stand-in did not receive what was expected" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        private lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            server = StandInServer.start()
            server.trustOnThisJvm()
            System.setProperty("example.backend", server.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = server.close()
    }
}
