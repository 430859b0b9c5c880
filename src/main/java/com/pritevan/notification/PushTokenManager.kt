package com.pritevan.notification

import com.google.firebase.messaging.FirebaseMessaging

interface PushTokenManager {
    fun setTokenListener(listener: (String?) -> Unit)
}

/**
 * Asks Firebase for the current push token; a failed request gives the listener null.
 */
class DefaultPushTokenManager : PushTokenManager {
    override fun setTokenListener(listener: (String?) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            listener(if (task.isSuccessful) task.result else null)
        }
    }
}
