/*
 * Turns incoming Firebase data messages into an in-app message, a system notification, or both,
 * and keeps the stored push token current. onRemoteMessage is the entry point. handleInAppMessage
 * decides first whether the message is used as in-app. Only if it is not does the code track
 * delivery, call the configured listener and build the notification. showNotification draws one
 * random id and uses it both as the notification id and as the request code of the click and
 * dismiss broadcasts, which carry the whole RemoteMessage to the two receivers. On API 26+,
 * createNotificationChannel must run before notifications can show, and it uses the same channel
 * id as the builder.
 */
package com.pritevan.notification

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.core.Analytics
import app.core.CordialApi
import app.lifecycle.InAppLifecycleTracker
import com.pritevan.sdk.R
import storage.prefs.AndroidContext
import storage.prefs.PreferenceKey
import com.pritevan.inappmessaging.InAppMessageHandler
import com.pritevan.notification.receiver.NotificationClickedReceiver
import com.pritevan.notification.receiver.NotificationDismissedReceiver
import com.google.firebase.messaging.RemoteMessage
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import kotlin.random.Random
import org.json.JSONObject

class NotificationHelper {

    /**
     * Created on the first in-app message and reused for later ones on this helper instance.
     */
    private var inAppManager: InAppMessageHandler? = null

    // Returns true when the in-app message replaces the system notification
    private fun handleInAppMessage(remoteMessage: RemoteMessage): Boolean {
        // Messages without an "in-app" key, or whose value is not "true" (any case), return false
        // and go on to the system notification.
        remoteMessage.data["in-app"]?.let {
            if (it.toBoolean()) {
                if (inAppManager == null) {
                    inAppManager = InAppMessageHandler()
                }
                inAppManager?.onMessageReceived(remoteMessage)

                // Only a "both" message that arrives while the app is in the background returns
                // false, so it also gets a system notification. For example, type "both" in the
                // foreground returns true and shows no system notification, and a missing type
                // also returns true.
                return remoteMessage.data["notificationType"].let { notificationType ->
                    notificationType == null || InAppLifecycleTracker.companion.isForeground() || notificationType != "both"
                }
            }
        }
        return false
    }

    private fun createClickIntent(context: Context, remoteMessage: RemoteMessage, notificationId: Int): PendingIntent {
        val clickIntent = Intent(context, NotificationClickedReceiver::class.java)
        clickIntent.putExtra("REMOTE_MESSAGE", remoteMessage)
        // The notification id doubles as the request code, so each notification gets its own
        // PendingIntent with its own message extra rather than sharing one.
        return PendingIntent.getBroadcast(context.applicationContext, notificationId, clickIntent, 0)
    }

    private fun createDismissIntent(context: Context, remoteMessage: RemoteMessage, notificationId: Int): PendingIntent {
        val dismissIntent = Intent(context, NotificationDismissedReceiver::class.java)
        dismissIntent.putExtra("REMOTE_MESSAGE", remoteMessage)
        return PendingIntent.getBroadcast(context.applicationContext, notificationId, dismissIntent, 0)
    }

    // Blocks until the image is downloaded; returns null when there is no url or the download fails
    private fun downloadImage(url: String?): Bitmap? {
        var image: Bitmap? = null

        url?.let {
            // runBlocking holds the calling thread until the network read on the IO dispatcher
            // ends, so showNotification waits for the image before it builds.
            runBlocking(Dispatchers.IO) {
                try {
                    // A server that never answers fails the download after 10 s.
                    val connection = java.net.URL(url).openConnection().apply { connectTimeout = 10_000; readTimeout = 10_000 }
                    // decodeStream yields null for data that is not an image, which leaves image
                    // null, the same as a failed download.
                    image = connection.getInputStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        return image
    }

    private fun randomNotificationId(): Int {
        // Range is 0 to 999,999,999, since the upper bound is exclusive.
        return Random.nextInt(0, 1000000000)
    }

    private fun notifyListener(remoteMessage: RemoteMessage) {
        // The foreground flag lets the listener tell apart messages that arrive while the app is
        // visible.
        CordialApi.init().notificationConfig?.onNotificationReceived(remoteMessage, InAppLifecycleTracker.companion.isForeground())
    }

    @SuppressLint("MissingPermission")
    private fun showNotification(context: Context, remoteMessage: RemoteMessage) {
        val notificationId = randomNotificationId()
        // A missing "imageURL" key gives null without any network call.
        val image = downloadImage(remoteMessage.data["imageURL"])

        // This channel id must match the one registered in createNotificationChannel.
        val builder = NotificationCompat.Builder(context, "10011")
            .setSmallIcon(context.applicationInfo.icon)
            .setLargeIcon(image)
            .setContentTitle(remoteMessage.data["title"])
            .setSubText(remoteMessage.data["subtitle"])
            .setContentText(remoteMessage.data["body"])
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(remoteMessage.data["body"]))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(createClickIntent(context, remoteMessage, notificationId))
            .setDeleteIntent(createDismissIntent(context, remoteMessage, notificationId))
            .setAutoCancel(true)

        // With an image, BigPictureStyle replaces the BigTextStyle set above. The null large icon
        // hides the thumbnail when the notification is expanded, and the cast picks the Bitmap
        // overload of bigLargeIcon.
        image?.let {
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(null as Bitmap?))
        }

        NotificationManagerCompat.from(context).notify(notificationId, builder.build())
    }

    fun createNotificationChannel(context: Context) {
        // Create the NotificationChannel, but only on API 26+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = context.getString(R.string.channel_name)
            val descriptionText = context.getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Id "10011" matches the builder in showNotification. Below API 26 no channel is
            // registered and the builder's channel id has no effect.
            val channel = NotificationChannel("10011", name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun isCordialMessage(remoteMessage: RemoteMessage): Boolean {
        // Both keys must be present, and their values are not checked.
        return remoteMessage.data["mcID"] != null && remoteMessage.data["notificationType"] != null
    }

    fun onRemoteMessage(context: Context, remoteMessage: RemoteMessage) {
        // Copying the data map into Properties lets JSONObject build a map-based JSON string for
        // the log line.
        val properties = Properties().also { it.putAll(remoteMessage.data) }
        Log.d("CordialSdkLog", "firebase remote message -> ${JSONObject(properties)}")

        // Order matters here: a consumed in-app message is never tracked as delivered or reported
        // to the listener.
        if(handleInAppMessage(remoteMessage)) return

        trackDelivery(remoteMessage)
        notifyListener(remoteMessage)
        showNotification(context, remoteMessage)
    }

    private fun trackDelivery(remoteMessage: RemoteMessage?) {
        // The event name depends on foreground state at delivery time. A null message or a missing
        // "mcID" passes null as the id.
        val eventName = if (InAppLifecycleTracker.companion.isForeground()) "crdl_notification_delivered_in_foreground"
        else "crdl_notification_delivered_in_background"

        Analytics().trackEvent(eventName, remoteMessage?.data?.get("mcID"))
    }

    fun onTokenReceived(context: Context, token: String?) {
        val androidContext = AndroidContext(context)
        Log.d("CordialSdkLog", "firebase token received")

        token?.let {
            // Only a token that differs from the stored one is saved and triggers a contact
            // upsert, so repeated deliveries of the same token do not send it again.
            if (token != androidContext.getString(PreferenceKey.FIREBASE_TOKEN, "")) {
                androidContext.put(PreferenceKey.FIREBASE_TOKEN, token)
                Analytics().apply {
                    upsertContact(getUpsertContactRequest())
                }
            }

            // The listener hears every non-null token, changed or not, and a null token does
            // nothing at all.
            CordialApi.init().notificationConfig?.onNewToken(token)
        }
    }
}
