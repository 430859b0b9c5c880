/*
 * Sends an API request over HTTP on a background coroutine and reports the outcome to a callback
 * on the main thread. Each send launches a coroutine on a supervisor job plus Dispatchers.Default,
 * which opens a JSON connection and writes a UTF-8 body for POST requests. It then sorts the
 * response code into success, expired token or error response, and turns thrown exceptions into
 * onError calls.
 */
package app.network.request

import android.util.Log
import app.core.HttpMethod
import app.core.JsonHttpConnector
import app.core.ResponseCallback
import app.security.SdkSecurity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import kotlin.coroutines.CoroutineContext

internal class SdkRequestSender : RequestSender, CoroutineScope {
    /**
     * Mutable because send swaps in a new SupervisorJob once this one is no longer active.
     */
    private var scope: Job

    /**
     * Read on each launch, so coroutines started after a replacement attach to the newest job.
     */
    override val coroutineContext: CoroutineContext
        get() = scope + Dispatchers.Default

    init {
        scope = SupervisorJob()
    }

    override fun send(request: ApiRequest, onResponseListener: ResponseCallback) {
        // A cancelled job, even one still finishing a coroutine, would not start new coroutines,
        // so a fresh one replaces it.
        if (!scope.isActive) {
            scope = SupervisorJob()
        }

        launch {
            try {
                val urlConnection = JsonHttpConnector().openJsonConnection(request.url(), request.method())

                // A POST without a body, or any other method, sends no request body.
                if (request.method() == HttpMethod.POST) {
                    val requestBody = request.body()
                    if (requestBody != null) {
                        Log.d("SampleSdkLog", urlConnection.url.toString() + " : " + requestBody)

                        val input = requestBody.toByteArray(Charsets.UTF_8)

                        // Must be set before outputStream is requested, since HttpURLConnection
                        // only accepts output when doOutput is true.
                        urlConnection.doOutput = true

                        urlConnection.outputStream.use { it.write(input, 0, input.size) }
                    }
                }

                val responseCode = urlConnection.responseCode

                when (responseCode) {
                    // Every 2xx code is a success; only error codes come with an error stream.
                    in HttpURLConnection.HTTP_OK..299 -> {
                        val response = urlConnection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        Log.d("SampleSdkLog", urlConnection.url.toString() + " : " + response)
                        withContext(Dispatchers.Main) {
                            onResponseListener.onSuccess(response)
                        }
                    }

                    // The lambda is handed over unrun; a callback such as the one in
                    // SdkSecurity.requestJwt invokes it.
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        // Expired token: report it and let the caller fetch a new JWT
                        withContext(Dispatchers.Main) {
                            onResponseListener.onError("jwt token is expired") {
                                SdkSecurity.getInstance().requestJwt()
                            }
                        }
                    }

                    else -> {
                        // Covers every code outside 200 to 299 other than 401, for example 404 or
                        // 500, and hands the raw error body to onErrorResponse.
                        val errorResponse = urlConnection.errorStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        Log.d("SampleSdkLog", urlConnection.url.toString() + " : " + errorResponse)
                        withContext(Dispatchers.Main) {
                            onResponseListener.onErrorResponse(errorResponse)
                        }
                    }
                }
            } catch
                (exception: Exception) {
                // Failures from connecting, writing or reading all land here, reported with a null
                // onExpired so no token refresh follows.
                withContext(Dispatchers.Main) {
                    exception.printStackTrace()
                    onResponseListener.onError(exception.toString(), null)
                }
                // Cancels only this request's coroutine; the others on the supervisor job go on.
                cancel()
            }
        }
    }
}
