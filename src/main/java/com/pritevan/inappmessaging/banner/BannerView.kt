/*
 * Builds the banner's views: it inflates the layout into this FrameLayout, hooks up a
 * swipe-to-dismiss layout, slides the banner in and loads the message HTML into a WebView sized by
 * percentage margins. Page script calls back through a JavaScript bridge named "Android", and an
 * action dismisses the banner, opens any deep link and reports any event name to the listener.
 * dismiss either reports to the listener and removes the view, sliding it out first when the
 * dismissal is automatic, or, with notify false, only removes it.
 */
package com.pritevan.inappmessaging.banner

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import app.inapp.InAppMessageData
import com.pritevan.sdk.R
import app.util.ScreenUtils
import com.pritevan.inappmessaging.InAppMessageProcess
import com.pritevan.inappmessaging.MessageType

internal class BannerView(
    context: Context,
    private val inAppMessageData: InAppMessageData,
    private val onInAppBannerViewListener: OnBannerListener
) : FrameLayout(context) {

    /**
     * Set by bindViews inside createView, so any method that reads these fields before createView
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var vgInAppParent: BannerDismissLayout
    private lateinit var cvInAppMessage: CardView
    private lateinit var wvInAppMessage: WebView

    private fun bindViews() {
        vgInAppParent = findViewById(R.id.vg_in_app_parent)
        cvInAppMessage = findViewById(R.id.cv_in_app_message)
        wvInAppMessage = findViewById(R.id.wv_in_app_message)
    }

    private fun setupDismissLayout() {
        // Only BANNER_UP passes true, and every other message type is handled as a bottom banner,
        // as in the animation choices below.
        vgInAppParent.setPlacement(inAppMessageData.type == MessageType.BANNER_UP)
        vgInAppParent.setListener(object : BannerDismissLayout.OnDismissListener {
            override fun onDismissed(view: View) {
                dismiss(notify = true, autoDismiss = false)
            }
        })
    }

    private fun injectBannerScript() {
        // A missing or unreadable script asset is silently skipped.
        val js = try {
            // The asset is read again on every finished page load, and use closes the reader.
            context.assets.open("InAppMessage.js").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            null
        }
        if (js != null) {
            // evaluateJavascript exists from KITKAT on; older versions run the script through a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                wvInAppMessage.evaluateJavascript(js, null)
            } else {
                wvInAppMessage.loadUrl("javascript:$js")
            }
        }
    }

    @SuppressLint("AddJavascriptInterface")
    private fun addJavascriptBridge() {
        // Page script calls Android.actionClick(url, eventName); either argument may be null, and
        // handleAction acts only on the non-null ones.
        wvInAppMessage.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun actionClick(url: String?, eventName: String?) {
                handleAction(url, eventName)
            }
        }, "Android")
    }

    private fun loadHtml(html: String) {
        // Above JELLY_BEAN_MR2 the HTML loads with a null base URL and an explicit UTF-8 charset
        // in the MIME type; older versions use loadData.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            wvInAppMessage.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null)
        } else {
            wvInAppMessage.loadData(html, "text/html", "UTF-8")
        }
    }

    private fun setupWebView() {
        wvInAppMessage.settings.javaScriptEnabled = true
        loadHtml(inAppMessageData.html)
        addJavascriptBridge()
        wvInAppMessage.webViewClient = object : WebViewClient() {
            // Runs after every finished page load, so the script is also injected after any
            // navigation inside the WebView.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                injectBannerScript()
            }
        }
    }

    private fun removeFromParent() {
        // parent is null once the view has been removed, so a second removal does nothing.
        val parent = parent
        if (parent is ViewGroup) {
            parent.removeView(this)
        }
    }

    fun dismiss(notify: Boolean, autoDismiss: Boolean) {
        // There are three paths: notify and autoDismiss tell the listener, then slide out and
        // remove; notify alone tells the listener and removes at once; without notify the view is
        // only removed and the listener is not told.
        if (notify) {
            onInAppBannerViewListener.onDismissed(autoDismiss = autoDismiss)
            if (autoDismiss) {
                val animation = AnimationUtils.loadAnimation(
                    context,
                    if (inAppMessageData.type == MessageType.BANNER_UP) R.anim.slide_out_up else R.anim.slide_out_down
                ).apply {
                    setAnimationListener(object : AnimationCallbacks {
                        override fun onAnimationEnd(animation: Animation?) {
                            // Removal is posted to the main looper, so it runs after this
                            // animation callback has returned.
                            Handler(Looper.getMainLooper()).post { removeFromParent() }
                        }

                        override fun onAnimationRepeat(animation: Animation?) {}
                    })
                }
                startAnimation(animation)
                // Skips the immediate removal below so that the slide-out can play first.
                return
            }
        }
        Handler(Looper.getMainLooper()).post { removeFromParent() }
    }

    private fun applySizing() {
        val screenWidth = ScreenUtils.getScreenWidth(context)
        val screenHeight = ScreenUtils.getScreenHeight(context)

        // Margins are integer percentages of the screen size, vertical ones of the height and
        // horizontal ones of the width: marginTop 10 on a 1920 px high screen gives 10 * 1920 /
        // 100 = 192 px, and the division truncates.
        val marginTopPx = inAppMessageData.marginTop * screenHeight / 100
        val marginLeftPx = inAppMessageData.marginLeft * screenWidth / 100
        val marginBottomPx = inAppMessageData.marginBottom * screenHeight / 100
        val marginRightPx = inAppMessageData.marginRight * screenWidth / 100

        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        params.setMargins(marginLeftPx, marginTopPx, marginRightPx, marginBottomPx)

        cvInAppMessage.layoutParams = params
        // The scale is taken from the width left after the horizontal margins; for example, 1080 -
        // (54 + 54) = 972 px.
        wvInAppMessage.setInitialScale(
            ScreenUtils.getInitialScale(
                context,
                screenWidth - (marginLeftPx + marginRightPx)
            )
        )
    }

    private fun startEnterAnimation() {
        val animation = AnimationUtils.loadAnimation(
            context,
            if (inAppMessageData.type == MessageType.BANNER_UP) R.anim.slide_in_up else R.anim.slide_in_down
        )
        startAnimation(animation)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun configureWebView() {
        // Swallow move events so the banner content cannot be scrolled.
        wvInAppMessage.setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }
        wvInAppMessage.isHorizontalScrollBarEnabled = false
        wvInAppMessage.isVerticalScrollBarEnabled = false
        // Returning true consumes each long click, so the page gets no long-press handling.
        wvInAppMessage.setOnLongClickListener { true }
        wvInAppMessage.isLongClickable = false
        wvInAppMessage.isHapticFeedbackEnabled = false
        wvInAppMessage.settings.loadWithOverviewMode = true
        wvInAppMessage.settings.useWideViewPort = false
        // Cached content is used when present, whatever its expiry, and the network is used only
        // on a cache miss.
        wvInAppMessage.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        setupWebView()
        applySizing()
    }

    fun handleAction(url: String?, eventName: String?) {
        // Dismissal is reported first, so the controller's dismissal handling, including
        // showPending, runs before the deep link opens and the event is tracked.
        dismiss(notify = true, autoDismiss = false)
        url?.let { InAppMessageProcess.getInstance().openDeepLink(it, inAppMessageData.mcId) }
        eventName?.let { onInAppBannerViewListener.onActionClick(it) }
    }

    fun createView(): View {
        // With this as the root, inflate attaches the layout and returns this BannerView itself.
        val view = LayoutInflater.from(context).inflate(R.layout.view_in_app_message_banner, this)
        bindViews()
        setupDismissLayout()
        // The slide-in starts before the WebView has been configured or loaded.
        startEnterAnimation()
        configureWebView()
        return view
    }

    /**
     * BannerController implements this to learn of dismissals and action clicks.
     */
    interface OnBannerListener {
        fun onDismissed(autoDismiss: Boolean)
        fun onActionClick(eventName: String)
    }
}
