/*
 * Connectivity is watched through ConnectivityManager. register has to be called to start the
 * callback, while isConnected can be polled at any time without it.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import app.core.Analytics

/**
 * Tells whether the device is online, and sends the stored requests when a network comes up.
 */
class NetworkStateHandler(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun register() {
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        connectivityManager.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            // Called for each network with internet that becomes available, so the stored requests
            // may be flushed more than once.
            override fun onAvailable(network: Network) {
                Analytics().sendStoredRequests()
            }
        })
    }

    /**
     * Reads the deprecated active network info; with no active network the answer is false.
     */
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}
