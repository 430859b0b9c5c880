package com.pritevan.notification

import com.google.firebase.messaging.RemoteMessage

/**
 * The app's listener for push tokens and notifications, handed in through
 * CordialApi.notificationConfig.
 */
interface NotificationConfig {
    fun onNewToken(token: String) {}

    fun onNotificationReceived(remoteMessage: RemoteMessage, isAppInForeground: Boolean) {}

    fun onNotificationClicked(remoteMessage: RemoteMessage) {}

    fun onNotificationDismissed(remoteMessage: RemoteMessage) {}
}
