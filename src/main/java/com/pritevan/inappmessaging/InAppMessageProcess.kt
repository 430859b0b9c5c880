/*
 * Keeps only one in-app message on screen at a time by using a single shared instance and a
 * presence flag. showInApp sends modal and fullscreen messages to InAppMessageActivity and banner
 * messages to BannerController. When another message is already showing, it stores the new one in
 * InAppMessageDao instead. showPending, called when the activity closes, and scheduleIfIdle, which
 * waits half a second on the main thread, both fetch a cached message, check that it has not
 * expired, and route it back through showInApp.
 */
package com.pritevan.inappmessaging

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.core.CordialApi
import app.core.EventSender
import com.pritevan.deeplink.DeepLinkRouter
import app.inapp.InAppMessageData
import app.storage.db.dao.inappmessage.InAppMessageDao
import com.pritevan.inappmessaging.banner.BannerController
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class InAppMessageProcess {

    private var messageCache: InAppMessageDao = InAppMessageDao()

    /**
     * Set here when a message is launched and cleared by its displayer through
     * setInAppPresent(false).
     */
    private var inAppPresent = false

    fun isInAppPresent(): Boolean {
        return inAppPresent
    }

    fun setInAppPresent(value: Boolean) {
        inAppPresent = value
    }

    private fun trackAction(mcId: String) {
        EventSender().sendClick(mcId)
    }

    fun isUnexpired(inAppMessageData: InAppMessageData): Boolean {
        // A message without an expiration time never expires.
        val timestamp: String = inAppMessageData.expirationTime ?: return true
        val timeZone = TimeZone.getTimeZone("GMT")
        // The literal 'Z' matches the suffix only, so the GMT zone set on the next line is what
        // makes the time read as UTC.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK)
        sdf.timeZone = timeZone
        val refTime = sdf.parse(timestamp)?.time ?: return true
        // Strict comparison: at the exact expiration millisecond the message counts as expired.
        return System.currentTimeMillis() < refTime
    }

    fun showPending() {
        // While the app is in the background nothing is shown, and messages stay cached.
        if (CordialApi.init().isAppInForeground) {
            messageCache.getInAppMessageByType(DisplayType.DISPLAY_IMMEDIATELY) { message ->
                message?.let {
                    if (isUnexpired(it)) {
                        showInApp(it)
                    } else {
                        // Drops the expired message and asks the cache again for another immediate
                        // message.
                        showPending()
                        Log.d("CordialSdkLog", "In-app message showing is failed, time has expired")
                    }
                }
            }
        }
    }

    fun openDeepLink(deepLink: String, mcId: String?) {
        // A click is recorded only when there is a message id; the link opens either way.
        mcId?.let { trackAction(it) }
        val uri = Uri.parse(deepLink)
        DeepLinkRouter().open(uri, null)
    }

    fun showInApp(inAppMessageData: InAppMessageData) {
        // Types other than these four are neither shown nor cached.
        when (inAppMessageData.type) {
            MessageType.MODAL -> launchActivity(inAppMessageData, false)
            MessageType.FULLSCREEN -> launchActivity(inAppMessageData, true)
            MessageType.BANNER_UP, MessageType.BANNER_BOTTOM -> showBanner(inAppMessageData)
            else -> {}
        }
    }

    private fun showBanner(message: InAppMessageData) {
        if (!inAppPresent) {
            Log.d("CordialSdkLog", "Set in-app present to true")
            inAppPresent = true
            // Banners share the same flag, so the banner controller has to clear it for cached
            // messages to be shown.
            BannerController().show(message)
            Log.d("CordialSdkLog", "Display in-app  " + message.mcId)
        } else {
            messageCache.insert(message)
            Log.d("CordialSdkLog", "Cache in-app " + message.mcId + " (another in-app already presented)")
        }
    }

    private fun launchActivity(message: InAppMessageData, fullscreen: Boolean) {
        if (!inAppPresent) {
            Log.d("CordialSdkLog", "Set in-app present to true")
            inAppPresent = true
            val intent = Intent(CordialApi.init().appContext, InAppMessageActivity::class.java)
            // This flag is required to start an activity from the application context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("IN_APP_MESSAGE", message)
            CordialApi.init().appContext.startActivity(intent)
        } else {
            messageCache.insert(message)
            Log.d("CordialSdkLog", "Cache in-app " + message.mcId)
        }
    }

    fun scheduleIfIdle() {
        if (!inAppPresent && CordialApi.init().isAppInForeground) {
            postShowDelayed()
        }
    }

    private fun postShowDelayed() {
        // Posts to the main looper, so the lookup runs 500 ms later on the UI thread.
        Handler(Looper.getMainLooper()).postDelayed({ showNextInApp() }, 500L)
    }

    private fun showNextInApp() {
        messageCache.getImmediateMessage { message ->
            message?.let {
                if (isUnexpired(it)) {
                    showInApp(it)
                } else {
                    // Unlike showPending, an expired message here triggers another delayed
                    // attempt, and the foreground and presence checks are not repeated.
                    postShowDelayed()
                    Log.d("CordialSdkLog", "In-app message showing is failed, time has expired")
                }
            }
        }
    }

    companion object {
        private var instance: InAppMessageProcess? = null

        /**
         * Created on the first call; later calls return the same instance, so the presence flag is
         * shared by every caller.
         */
        fun getInstance(): InAppMessageProcess {
            if (instance == null) {
                instance = InAppMessageProcess()
            }
            return instance as InAppMessageProcess
        }
    }
}
