package app.network.request

import app.core.HttpMethod

/**
 * One request: its body (written only for a POST), its URL and its method.
 */
class ApiRequest(private val body: String?, private val url: String, private val method: HttpMethod) {
    fun body() = body

    fun url() = url

    fun method() = method
}
