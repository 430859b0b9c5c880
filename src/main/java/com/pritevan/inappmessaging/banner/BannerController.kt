/*
 * Shows one in-app banner message over the current activity and keeps it on screen across activity
 * changes until it is dismissed. show stores the message, registers this object for activity
 * lifecycle callbacks, posts attachment of a newly built BannerView to the current activity's root
 * view and starts a 15-second auto-dismiss timer. Each pause removes the view without reporting a
 * dismissal and pauses the timer, and each resume attaches a new view and starts the timer again.
 * When a view reports a dismissal, the controller tracks it, unregisters itself, clears its view
 * and timer and then calls showPending.
 */
package com.pritevan.inappmessaging.banner

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.core.Analytics
import app.core.CordialApi
import app.inapp.InAppMessageData
import app.util.ActivityUtils
import com.pritevan.inappmessaging.InAppMessageProcess
import java.util.concurrent.TimeUnit

internal class BannerController() : ActivityCallbacks, BannerView.OnBannerListener {

    private val context: Context = CordialApi.init().appContext

    private var inAppMessageData: InAppMessageData? = null

    private val analytics = Analytics()
    private var handler = Handler(Looper.getMainLooper())

    private var bannerView: BannerView? = null

    private var dismissTimer: DelayedRunnable? = null

    /**
     * Posting to the main looper runs the attachment on the UI thread after the current call
     * returns.
     */
    private fun attachBannerDeferred(activity: Activity) {
        handler.post { attachBannerToRoot(activity) }
    }

    private fun attachBannerToRoot(activity: Activity) {
        inAppMessageData?.let {
            val view = createBannerView(it)
            // If no container is found or its root view is not a ViewGroup, nothing is attached,
            // and the banner stays hidden until a later resume attaches it.
            ActivityUtils.getBannerContainer(activity)?.rootView?.apply {
                if (this is ViewGroup) {
                    this.addView(view)
                }
            }
        }
    }

    private fun attachBannerIfActivity(activity: Activity?) {
        activity?.let { attachBannerDeferred(it) }
    }

    private fun currentActivity(): Activity? {
        return ActivityUtils.getCurrentActivity()
    }

    /**
     * notify=false only removes the view, so the message stays active and the lifecycle callbacks
     * stay registered for the next resume.
     */
    private fun clearBannerAndTimer() {
        bannerView?.dismiss(notify = false, autoDismiss = false)
        dismissTimer?.pause()
    }

    /**
     * Each call builds a new BannerView and replaces the stored reference, so later dismiss calls
     * reach only the most recently created view.
     */
    private fun createBannerView(inAppMessageData: InAppMessageData): View {
        val bannerView = BannerView(context, inAppMessageData, this)
        this.bannerView = bannerView
        return bannerView.createView()
    }

    private fun trackDismissal(autoDismiss: Boolean) {
        val eventName = if (autoDismiss) {
            "crdl_in_app_message_auto_dismiss"
        } else {
            "crdl_in_app_message_manual_dismiss"
        }
        analytics.trackEvent(eventName, inAppMessageData?.mcId)
    }

    // Dismisses the banner automatically once the delay has elapsed.
    private fun startAutoDismissTimer() =
        object : DelayedRunnable(TimeUnit.SECONDS.toMillis(15)) {
            // notify=true with autoDismiss=true goes through onDismissed, which tracks the
            // auto-dismiss event, and then plays the slide-out animation.
            override fun onDelayElapsed() {
                bannerView?.dismiss(notify = true, autoDismiss = true)
            }
        }.also {
            // Kept so that pause and resume act on this same timer; onDismissed sets it to null.
            dismissTimer = it
        }.start()

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        // Set by show, so a banner shown while no activity was current attaches on the next
        // resume. After dismissal these callbacks are unregistered.
        if (inAppMessageData != null) {
            attachBannerIfActivity(activity)
            // Starts again the timer that onActivityPaused paused.
            dismissTimer?.start()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
        clearBannerAndTimer()
    }

    override fun onDismissed(autoDismiss: Boolean) {

        // The flag makes dismissal handling run once: a second report after the flag has been
        // cleared, such as a swipe during the auto-dismiss animation, does nothing.
        if (InAppMessageProcess.getInstance().isInAppPresent()) {
            InAppMessageProcess.getInstance().setInAppPresent(false)
            trackDismissal(autoDismiss)
            (context.applicationContext as Application)
                .unregisterActivityLifecycleCallbacks(this)

            bannerView = null
            dismissTimer = null
            // Removes any attachment that is still posted but has not run, so a dismissed banner
            // is not attached again.
            handler.removeCallbacksAndMessages(null)

            // Runs last, after this controller has dropped its view, its timer and its callbacks.
            InAppMessageProcess.getInstance().showPending()
        }

    }

    override fun onActionClick(eventName: String) {

        analytics.trackEvent(eventName)
    }

    fun show(inAppMessageData: InAppMessageData) {

        this.inAppMessageData = inAppMessageData
        (context.applicationContext as Application)
            .registerActivityLifecycleCallbacks(this)

        attachBannerIfActivity(currentActivity())
        // The shown event is tracked at once, even when attachment is still posted or no activity
        // is current.
        analytics.trackEvent("crdl_in_app_message_shown", inAppMessageData.mcId)
        startAutoDismissTimer()
    }
}
