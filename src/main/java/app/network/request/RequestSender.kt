/*
 * Sends one request and reports its outcome through the callback.
 */
package app.network.request

import app.core.ResponseCallback

interface RequestSender {
    fun send(request: ApiRequest, onResponseListener: ResponseCallback)
}
