package app.core

import java.net.URLEncoder

/**
 * Serializes a value for the URL of the request that carries it.
 */
class JsonSerializer {
    fun serialize(value: String): String = URLEncoder.encode(value, "UTF-8")
}
