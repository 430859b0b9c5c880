/*
 * Handles taps on notifications built by NotificationHelper, reading the RemoteMessage back from
 * the broadcast extra. It records the click for the campaign, may drop a stored in-app message for
 * that campaign and logs a tap event. It then opens a deep link if the message has one, and
 * otherwise hands the message to the configured click listener.
 */
package com.pritevan.notification.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.core.Analytics
import app.core.CordialApi
import app.core.EventSender
import com.pritevan.deeplink.DeepLinkRouter
import app.storage.db.dao.inappmessage.InAppMessageDao
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class NotificationClickedReceiver: BroadcastReceiver() {

    private fun handleDeepLink(remoteMessage: RemoteMessage): Boolean {
        // The "deepLink" value is a JSON object with optional "url" and "fallbackUrl" fields. An
        // absent or empty field becomes null for the router.
        val deepLinkUrl = remoteMessage.data["deepLink"] ?: return false
        val json = JSONObject(deepLinkUrl)

        val url = if (json.optString("url") != "") Uri.parse(json.getString("url")) else null
        val fallbackUrl =
            if (json.optString("fallbackUrl") != "") Uri.parse(json.getString("fallbackUrl"))
            else null
        DeepLinkRouter().open(url, fallbackUrl)
        // Returning true makes onReceive stop before the click listener.
        return true
    }

    private fun markInactiveSessionHidden(remoteMessage: RemoteMessage) {
        val campaignId = remoteMessage.data["mcID"]
        campaignId?.let {
            if(remoteMessage.data["inactiveSessionDisplay"] == "hide-in-app"){
                InAppMessageDao().deleteInAppIfExist(campaignId)
            }
        }
    }

    private fun trackClick(mcId:String){
        EventSender().sendClick(mcId)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val remoteMessage = intent?.getParcelableExtra<RemoteMessage>("REMOTE_MESSAGE") as RemoteMessage

        context?.let {
            remoteMessage.data["mcID"]?.let {
                trackClick(it)
                markInactiveSessionHidden(remoteMessage)
            }
        }

        Analytics().trackEvent("crdl_notification_tap")
        if (handleDeepLink(remoteMessage)) return

        CordialApi.init().notificationConfig?.onNotificationClicked(remoteMessage)
    }
}
