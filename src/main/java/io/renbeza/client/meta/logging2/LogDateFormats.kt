/*
 * Shared UTC date formats for daily log file names and JSON timestamps, plus the default maximum
 * file age.
 */
package io.renbeza.client.meta.logging2

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object LogDateFormats {

    val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    val TIMESTAMP_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * This is 604,800,000, which still fits in an `Int`.
     */
    const val WEEK_MILLIS = 7 * 24 * 60 * 60 * 1000

}
