package app.core

import org.json.JSONObject

/**
 * Wraps the encoded JWT request as the JSON body that the server reads back.
 */
class JwtBodyEncoder {
    fun encode(value: String): String = JSONObject().put("data", value).toString()
}
