package app.util

import android.content.Context

object ScreenUtils {
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /** WebView scale, in percent, that fits a page as wide as the screen into the given width. */
    fun getInitialScale(context: Context, width: Int): Int = width * 100 / getScreenWidth(context)
}
