/*
 * Finds the foreground activity by reading the framework's ActivityThread records through
 * reflection, makes an activity's status bar transparent with content drawn beneath it, and
 * locates the view group that banners attach to. getBannerContainer takes an id from the
 * activity's manifest meta-data, read through getActivityInfo, and falls back to the content view.
 */
package app.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.core.CordialApi

object ActivityUtils {

    // Looks through the hidden ActivityThread records for the first activity that is not paused
    @SuppressLint("PrivateApi")
    fun getCurrentActivity(): Activity? {
        val activityThreadClass = Class.forName("android.app.ActivityThread")

        val currentActivityThread = activityThreadClass
                .getMethod("currentActivityThread")
                .invoke(null)

        val activitiesField = activityThreadClass
                .getDeclaredField("mActivities")

        activitiesField.isAccessible = true

        @Suppress("UNCHECKED_CAST")
        val activities = activitiesField[currentActivityThread] as Map<Any, Any>? ?: return null

        for (activityRecord in activities.values) {
            val activityRecordClass = activityRecord.javaClass

            val pausedField = activityRecordClass.getDeclaredField("paused")
            pausedField.isAccessible = true

            // Records are checked in the map's iteration order, so if several are unpaused the
            // first one met is returned.
            if (!pausedField.getBoolean(activityRecord)) {
                val activityField = activityRecordClass.getDeclaredField("activity")
                activityField.isAccessible = true

                return activityField[activityRecord] as Activity
            }
        }

        return null
    }


    /**
     * Sets or clears the bits on the window's current flags and writes the params back: flags
     * 0b0110, bits 0b0100, on false gives 0b0010.
     */
    private fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win = activity.window
        val winParams: WindowManager.LayoutParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    fun makeStatusBarTransparent(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Below Lollipop only the translucent flag is set; later versions clear that flag and
            // set the bar colour transparent instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
            } else {
                setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
                activity.window.statusBarColor = Color.TRANSPARENT
            }
            activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            setWindowFlag(activity, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, true)
        }
    }

    private fun getBannerContainerId(activity: Activity): Int {
        getActivityInfo(activity::class.java)?.apply {
            metaData?.apply {
                // This return leaves the whole function, and getInt gives 0 when the key is
                // absent; the final 0 covers a missing activity info or missing meta-data.
                return getInt("com.pritevan.inappmessaging.banner.BANNER_CONTAINER_ID", 0)
            }
        }
        return 0
    }

    fun getActivityInfo(activity: Class<*>): ActivityInfo? {
        // Local and anonymous classes have no canonical name, so they yield null; a component the
        // package manager cannot find throws, and that is also turned into null.
        val canonicalName = activity.canonicalName ?: return null
        val context = CordialApi.init().appContext
        val componentName = ComponentName(context, canonicalName)
        return try {
            context.packageManager
                    .getActivityInfo(componentName, PackageManager.GET_META_DATA)
        } catch (e: Exception) {
            null
        }
    }

    fun getBannerContainer(activity: Activity): ViewGroup? {
        val containerId = getBannerContainerId(activity)
        // An id of 0 means none was configured; the content view is used when no id is set or the
        // id matches no view, and a result that is not a ViewGroup gives null.
        var view: View? = if (containerId != 0) activity.findViewById(containerId) else null
        if (view == null) view = activity.findViewById(android.R.id.content)
        return view as? ViewGroup
    }

}
