/*
 * Fetches a JWT from the API and stores it through Analytics, with one request in flight at a
 * time. requestJwt claims an atomic flag, posts an encoded body of account key, channel key and OS
 * version to the jwt endpoint, and the callbacks reset the flag.
 */
package app.security

import android.os.Build
import android.util.Log
import app.core.Analytics
import app.core.CordialApi
import app.core.HttpMethod
import app.core.JwtBodyEncoder
import app.core.ResponseCallback
import app.dependency.DependencyConfiguration
import app.network.request.ApiRequest
import app.util.TokenEncoder
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class SdkSecurity {

    private val analytics = Analytics()
    private val requestSender = DependencyConfiguration.getInstance().requestSenderFactory()
    private val jwtRequestInProgress = AtomicBoolean(false)

    /**
     * The JSON is built by string concatenation, then passed through TokenEncoder and
     * JwtBodyEncoder in that order.
     */
    private fun buildJwtRequestBody(): String {
        val body = "{" + "\"accountKey\":\"" + analytics.getAccountKey() + "\"," + "\"channelKey\":\"" + analytics.getChannelKey() + "\"," + "\"os\":\"android\"," + "\"version\":\"" + Build.VERSION.RELEASE + "\"}"

        val encodedBody = TokenEncoder.encode(body)

        return JwtBodyEncoder().encode(encodedBody)
    }

    /**
     * Besides logging, releases the in-progress flag, so every failure path that logs here also
     * lets a new request start.
     */
    private fun logMessage(message: String) {
        Log.d("SampleSdkLog", message)
        jwtRequestInProgress.set(false)
    }

    private fun storeToken(jwtTokenResponseBody: String) {
        val jsonTokenResponseBody = JSONObject(jwtTokenResponseBody)
        // A missing or empty token is logged instead of saved; JSONObject throws first if the body
        // is not valid JSON.
        val jwtToken = jsonTokenResponseBody.optString("token")

        if (jwtToken != "") {
            analytics.saveToken(jwtToken)
        } else {
            logMessage("JWT Token is absent")
        }
    }

    fun requestJwt() {

        // Only one JWT request may run at a time
        if (!jwtRequestInProgress.compareAndSet(false, true)) {
            return
        }

        val body = buildJwtRequestBody()

        val apiRequest = ApiRequest(
            body,
            CordialApi.init().baseUrl + "jwt",
            HttpMethod.POST,
        )

        requestSender.send(apiRequest, object : ResponseCallback {
            override fun onSuccess(response: String) {
                storeToken(response)
                jwtRequestInProgress.set(false)
            }

            override fun onErrorResponse(response: String) {
                logMessage("Logic error: getting JWT failed : $response")
            }

            override fun onError(error: String, onExpired: (() -> Unit)?) {
                logMessage("System error: getting JWT failed : $error")
                // For a 401 this runs SdkSecurity.requestJwt again; logMessage has already cleared
                // the flag, so the new request can start.
                onExpired?.invoke()
            }
        })
    }

    companion object {
        private var instance: SdkSecurity? = null

        fun getInstance(): SdkSecurity {
            if (instance == null) {
                instance = SdkSecurity()
            }

            return instance as SdkSecurity
        }
    }
}
