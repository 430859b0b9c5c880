/*
 * Answers whether the user lets the app post notifications; the default implementation asks
 * NotificationManagerCompat.
 */
package com.pritevan.notification

import android.content.Context
import androidx.core.app.NotificationManagerCompat

interface NotificationPermissionChecker {
    fun isEnabled(context: Context): Boolean
}

class DefaultNotificationPermissionChecker : NotificationPermissionChecker {
    override fun isEnabled(context: Context) = NotificationManagerCompat.from(context).areNotificationsEnabled()
}
