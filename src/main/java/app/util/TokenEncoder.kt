package app.util

import android.util.Base64

/**
 * Encodes the JWT request for the server: Base64 of its UTF-8 bytes, on one line.
 */
object TokenEncoder {
    fun encode(value: String): String = Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
}
