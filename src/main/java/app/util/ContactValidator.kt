/*
 * Formats, parses and checks second-precision UTC timestamps, with a new formatter for each call.
 */
package app.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The SDK's timestamps: UTC in ISO 8601, for example 2026-12-16T10:00:00Z.
 */
class ContactValidator {
    companion object {
        /**
         * A new SimpleDateFormat is built for each call, since that class keeps mutable state
         * between uses.
         */
        private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        fun getTimestamp(): String = formatDate(Date())

        fun formatDate(date: Date): String = format().format(date)

        @Throws(ParseException::class)
        fun parseDate(value: String): Date = format().parse(value)

        /**
         * Any string that parses counts as valid. parse reads from the start and may leave
         * trailing text unread.
         */
        fun isValid(value: String): Boolean = try {
            parseDate(value)
            true
        } catch (e: ParseException) {
            false
        }
    }
}
