package example

import android.app.Application
import app.core.CordialApi
import com.google.firebase.messaging.RemoteMessage
import com.pritevan.notification.NotificationConfig

/**
 * An app that uses the SDK: it starts it against the backend named by the system property
 * example.backend (the stand-in here) and hands in its NotificationConfig.
 */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CordialApi.init().apply {
            notificationConfig = object : NotificationConfig {
                override fun onNewToken(token: String) = println("app: new push token $token")

                override fun onNotificationReceived(remoteMessage: RemoteMessage, isAppInForeground: Boolean) =
                    println("app: notification ${remoteMessage.data["mcID"]} received, foreground=$isAppInForeground")

                override fun onNotificationClicked(remoteMessage: RemoteMessage) =
                    println("app: notification ${remoteMessage.data["mcID"]} tapped")
            }
            initializeWithHost(this@ExampleApplication, System.getProperty("example.backend"), "example-account", "example-channel", 1000)
        }
    }
}
