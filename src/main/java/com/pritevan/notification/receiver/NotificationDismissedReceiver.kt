/*
 * Handles the dismiss broadcast of a notification by logging a dismissal event with its campaign
 * id and passing the message to the configured listener.
 */
package com.pritevan.notification.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core.Analytics
import app.core.CordialApi
import com.google.firebase.messaging.RemoteMessage

class NotificationDismissedReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val remoteMessage = intent?.getParcelableExtra<RemoteMessage>("REMOTE_MESSAGE") as RemoteMessage

        Analytics().trackEvent("crdl_notification_dismissed", remoteMessage.data["mcID"])

        CordialApi.init().notificationConfig?.onNotificationDismissed(remoteMessage)
    }
}
