/*
 * Shows one in-app message, passed in the launching intent, as HTML inside a WebView in a card
 * whose margins are percentages of the screen size. onCreate must read the intent before setting
 * up the WebView, because the window style, the page load and the margins all depend on that
 * message data. Tapping outside the card, the close icon, the back button and page script actions
 * all end in dismiss. dismiss clears the presence flag held by InAppMessageProcess, and onDestroy
 * then asks that process to show the next waiting message.
 */
package com.pritevan.inappmessaging

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import app.core.Analytics
import app.inapp.InAppMessageData
import com.pritevan.sdk.R
import app.util.ActivityUtils
import app.util.ScreenUtils

class InAppMessageActivity : AppCompatActivity() {

    private lateinit var vgInAppParent: ViewGroup
    private lateinit var cvInAppMessage: CardView
    private lateinit var wvInAppMessage: WebView
    private lateinit var ivCloseInAppMessage: ImageView

    private var inAppMessageData: InAppMessageData? = null
    private val tracker: Analytics = Analytics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_in_app_message)
        overridePendingTransition(0, 0)
        // Must come before setupWebView, which reads inAppMessageData; the views must also be
        // bound before any listener or setting is applied.
        readIntentData()
        bindViews()
        setupWebView()
        setupClickListeners()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning from the background logs the message as shown again.
        tracker.trackEvent("crdl_in_app_message_shown", inAppMessageData?.mcId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // By the time this runs, dismiss has already cleared the presence flag, so showPending can
        // launch the next cached message.
        InAppMessageProcess.getInstance().showPending()
    }

    override fun onBackPressed() {
        dismiss()
    }

    private fun readIntentData() {
        intent?.extras?.let {
            if (it.containsKey("IN_APP_MESSAGE")) {
                // Without this key the data stays null: nothing is loaded, no margins are applied,
                // and the window is treated as not fullscreen.
                inAppMessageData = it.getSerializable("IN_APP_MESSAGE") as InAppMessageData
            }
        }
    }

    private fun bindViews() {
        vgInAppParent = findViewById(R.id.vg_in_app_parent)
        cvInAppMessage = findViewById(R.id.cv_in_app_message)
        wvInAppMessage = findViewById(R.id.wv_in_app_message)
        ivCloseInAppMessage = findViewById(R.id.iv_close_in_app_message)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupWebView() {
        // Consuming move events keeps the message content from scrolling
        wvInAppMessage.setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }
        wvInAppMessage.isHorizontalScrollBarEnabled = false
        wvInAppMessage.isVerticalScrollBarEnabled = false
        // Returning true consumes long presses, so the WebView's default long-press handling never
        // runs.
        wvInAppMessage.setOnLongClickListener { true }
        wvInAppMessage.isLongClickable = false
        wvInAppMessage.isHapticFeedbackEnabled = false
        wvInAppMessage.settings.apply {
            loadWithOverviewMode = true
            useWideViewPort = false
            // Uses cached resources when they exist, even stale ones, and goes to the network only
            // when they don't.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
        configureWindow()
        loadMessage()
        applyLayoutMargins()
    }

    private fun injectJavascript() {
        val script = try {
            val inputStream = assets.open("InAppMessage.js")
            inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            null
        }
        script?.let {
            // evaluateJavascript exists from KitKat on; older versions run the script through a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                wvInAppMessage.evaluateJavascript(it, null)
            } else {
                wvInAppMessage.loadUrl("javascript:" + it)
            }
        }
    }

    @SuppressLint("AddJavascriptInterface")
    private fun addJavascriptBridge() {
        // Page script reaches this object as window.Android; only methods annotated with
        // @JavascriptInterface are callable from it.
        wvInAppMessage.addJavascriptInterface(object {
            @JavascriptInterface
            fun actionClick(deepLink: String?, action: String?) {
                handleAction(deepLink, action)
            }
        }, "Android")
    }

    private fun isFullscreen(): Boolean {
        return inAppMessageData?.type == MessageType.FULLSCREEN
    }

    private fun loadHtml(html: String) {
        // A null base URL loads the page as about:blank; older versions fall back to plain
        // loadData.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            wvInAppMessage.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null)
        } else {
            wvInAppMessage.loadData(html, "text/html", "UTF-8")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadMessage() {
        inAppMessageData?.let {
            wvInAppMessage.settings.javaScriptEnabled = true
            loadHtml(it.html)
            addJavascriptBridge()
            // The client is replaced for this message, so the asset script is injected again after
            // every page load that finishes.
            wvInAppMessage.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    injectJavascript()
                }
            }
        }
    }

    private fun setupClickListeners() {
        vgInAppParent.setOnClickListener { dismiss() }
        ivCloseInAppMessage.setOnClickListener { dismiss() }
    }

    private fun applyLayoutMargins() {
        val screenWidth = ScreenUtils.getScreenWidth(this)
        val screenHeight = ScreenUtils.getScreenHeight(this)
        inAppMessageData?.let {
            // Margins are percentages of the screen: a 2000 px height with marginTop 10 gives 200
            // px, and integer division drops any fraction.
            val topMargin = screenHeight * it.marginTop / 100
            val leftMargin = screenWidth * it.marginLeft / 100
            val bottomMargin = screenHeight * it.marginBottom / 100
            val rightMargin = screenWidth * it.marginRight / 100
            val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
            }
            cvInAppMessage.layoutParams = layoutParams
            // Scales the page to the card's inner width: a 1080 px screen with 5 percent side
            // margins gives 1080 - 54 - 54 = 972 px.
            wvInAppMessage.setInitialScale(ScreenUtils.getInitialScale(this, screenWidth - leftMargin - rightMargin))
        }
    }

    private fun configureWindow() {
        // Fullscreen messages leave the status bar unchanged; every other type makes it
        // transparent.
        if (!isFullscreen()) {
            ActivityUtils.makeStatusBarTransparent(this)
        }
    }

    /**
     * Also called from the script bridge. The deep link and action tracking run even when dismiss
     * finds no message present and does nothing.
     */
    fun handleAction(deepLink: String?, action: String?) {
        dismiss()
        deepLink?.let {
            InAppMessageProcess.getInstance().openDeepLink(it, inAppMessageData?.mcId)
        }
        action?.let {
            tracker.trackEvent(it)
        }
    }

    private fun dismiss() {
        // This guard makes repeated calls act only once, for example a back press after an outside
        // tap. The flag must be false before onDestroy, or showPending would only cache the next
        // message.
        if (InAppMessageProcess.getInstance().isInAppPresent()) {
            InAppMessageProcess.getInstance().setInAppPresent(false)
            tracker.trackEvent("crdl_in_app_message_manual_dismiss", inAppMessageData?.mcId)
            overridePendingTransition(0, 0)
            finish()
        }
    }
}
