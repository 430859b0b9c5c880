/*
 * Checks ActivityUtils against real Robolectric activities. It tests which resumed activity counts
 * as current, where a banner is placed, and what making the status bar transparent does to the
 * window flags and the decor view.
 */
package sdk.test

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import app.util.ActivityUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An app screen with a frame of id 4242 inside its content. */
open class FramedActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { addView(FrameLayout(context).apply { id = 4242 }) })
    }
}

/**
 * Only its class name differs, so meta-data registered for it reaches no plain FramedActivity.
 */
class BannerHostActivity : FramedActivity()

@RunWith(RobolectricTestRunner::class)
class ActivityUtilsTest : SdkTestBase() {

    @Test
    fun currentActivityStatusBarAndBannerContainer() {
        startSdk()
        // The app names its banner container in the activity's meta-data.
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            packageName = app.packageName
            name = BannerHostActivity::class.java.name
            // The key under which ActivityUtils looks up the id of the banner container.
            metaData = Bundle().apply { putInt("com.pritevan.inappmessaging.banner.BANNER_CONTAINER_ID", 4242) }
        })
        val host = Robolectric.buildActivity(BannerHostActivity::class.java).setup().get()
        // Built and then paused, while host stays resumed.
        val other = Robolectric.buildActivity(FramedActivity::class.java).setup().pause().get()
        // With other marked paused, the resumed host is current; swapping the marks then makes
        // other current.
        markPaused(other, true)
        assertSame(host, ActivityUtils.getCurrentActivity())
        markPaused(host, true)
        markPaused(other, false)
        assertSame(other, ActivityUtils.getCurrentActivity())

        // host's meta-data points at the inner frame rather than the content view.
        assertEquals(4242, ActivityUtils.getBannerContainer(host)!!.id)
        // Without the meta-data: the content view.
        assertEquals(android.R.id.content, ActivityUtils.getBannerContainer(other)!!.id)

        val window = other.window
        // The translucent flag is set first, so the check below shows it cleared while the
        // no-limits layout flag is added.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        ActivityUtils.makeStatusBarTransparent(other)
        assertEquals(Color.TRANSPARENT, window.statusBarColor)
        assertEquals(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            window.attributes.flags and (WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS))
        // The decor view asks for stable fullscreen layout and nothing else.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, window.decorView.systemUiVisibility)
    }
}
