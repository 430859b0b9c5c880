package app.core

/**
 * Outcome of one request: a 200 answer, another answer from the server, or a failure (onExpired
 * is given on 401 and asks for a new JWT).
 */
interface ResponseCallback {
    fun onSuccess(response: String)

    fun onErrorResponse(response: String)

    fun onError(error: String, onExpired: (() -> Unit)?)
}
