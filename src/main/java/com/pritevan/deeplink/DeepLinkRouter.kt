package com.pritevan.deeplink

import android.content.Intent
import android.net.Uri
import app.core.CordialApi

/**
 * Opens a deep link in the app that handles it, else the fallback link.
 */
class DeepLinkRouter {
    fun open(url: Uri?, fallbackUrl: Uri?) {
        val context = CordialApi.init().appContext
        for (uri in listOfNotNull(url, fallbackUrl)) {
            val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                return
            }
        }
    }
}
