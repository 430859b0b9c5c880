/*
 * Supplies shared collaborators: one network service and one permission checker per instance, and
 * factories that build a fresh request sender or push token manager on every call.
 */
package app.dependency

import app.network.DefaultNetworkService
import app.network.NetworkService
import app.network.request.RequestSender
import app.network.request.SdkRequestSender
import com.pritevan.notification.DefaultNotificationPermissionChecker
import com.pritevan.notification.DefaultPushTokenManager
import com.pritevan.notification.NotificationPermissionChecker
import com.pritevan.notification.PushTokenManager

internal class DependencyConfiguration {

    /**
     * Each call yields a new sender with its own supervisor job.
     */
    val requestSenderFactory: () -> RequestSender = { SdkRequestSender() }

    val pushTokenManagerFactory: () -> PushTokenManager = { DefaultPushTokenManager() }

    val networkService: NetworkService = DefaultNetworkService()

    val notificationPermissionChecker: NotificationPermissionChecker = DefaultNotificationPermissionChecker()

    companion object {
        private var instance: DependencyConfiguration? = null

        // Creates the instance on first call and returns that same one afterwards.
        fun getInstance(): DependencyConfiguration {
            if (instance == null) {
                instance = DependencyConfiguration()
            }

            return instance as DependencyConfiguration
        }
    }
}
