package ai.belmelor.core.common.extensions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Extensions for converting between Date objects and ISO 8601 strings.
 */

/**
 * Creates a Date object from an ISO 8601 formatted string.
 *
 * @param isoString A string in ISO 8601 format (yyyy-MM-dd'T'HH:mm:ss).
 * @return A Date object parsed from the string.
 */
fun Date(isoString: String): Date {
    try {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        // Any zone offset in the input is cut off by take(19), so the time is always read as UTC.
        inputFormat.timeZone = TimeZone.getTimeZone("GMT")
        // Only the first 19 characters (date and time without zone or fraction) are parsed
        return inputFormat.parse(isoString.take(19)) ?: throw Exception("Failed to parse.")
    } catch (e: Exception) {
        // Every failure, including a short or malformed string, surfaces as this exception with
        // the original as its cause.
        throw Exception("Failed to create Date object from ISO string", e)
    }
}

/**
 * Converts a Date object to an ISO 8601 formatted string.
 *
 * @return A string in ISO 8601 format (yyyy-MM-dd'T'HH:mm:ss'Z'), in UTC.
 */
fun Date.toIsoString(): String = let { date ->
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    // Must be UTC because the pattern writes a literal 'Z'; milliseconds are dropped.
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    formatter.format(date)
}
