package io.renbeza.client.meta.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Immutable representation of a server instant and a local clock instant.
 *
 * This type preserves the original server instant string.
 *
 * Skew, the delta between the server clock and the local clock is provided for convenience.
 *
 * Note: comparisons are made against the raw instant string.
 */
class ServerTimestamp @JvmOverloads constructor(
        val raw: String,
        val serverTime: Long,
        val deviceTime: Long = System.currentTimeMillis()
) {

    /**
     * Returns the time elapsed from [deviceTime] to `copyOfDeviceTime`, never negative.
     */
    fun deviceDelta(copyOfDeviceTime: Long = System.currentTimeMillis()): Long =
            (copyOfDeviceTime - deviceTime).coerceAtLeast(0)

    /**
     * Returns the difference between [serverTime] and [deviceTime] in the given unit, or 0 if no
     * server time is known.
     */
    fun skew(unit: TimeUnit = TimeUnit.MILLISECONDS): Long =
            if (serverTime != 0L) unit.convert(serverTime - deviceTime, TimeUnit.MILLISECONDS) else 0L

    /**
     * Returns the server time matching `copyOfDeviceTime`, or that time itself if no server time
     * is known. See also [deviceDelta].
     */
    fun toServerTime(copyOfDeviceTime: Long = System.currentTimeMillis()): Long =
            if (serverTime == 0L) copyOfDeviceTime else deviceDelta(copyOfDeviceTime) + serverTime

    /** The current default time zone of the device. */
    val timeZone: TimeZone
        get() = TimeZone.getDefault()

    /**
     * Shows the formatted server time, then the raw string only if it differs, then the skew and
     * device time only if the skew is nonzero.
     */
    fun describe(unit: TimeUnit): String {
        with(Companion) {
            // A server time of 0 formats as 1970-01-01T00:00:00.000Z, so it never matches a real
            // raw string.
            return format(serverTime).let {
                if (it == raw) it else "$it / $raw"
            }.let {
                // Zero when no server time is known, or when the skew truncates to zero in this
                // unit, e.g. 900 ms in SECONDS.
                val skew = skew(unit)
                if (skew == 0L) it else {
                    // For example, SECONDS becomes "seconds"; Locale.US keeps the lowercasing
                    // independent of the device locale.
                    val label = unit.name.lowercase(Locale.US)
                    "$it - skew: $skew $label: ${format(deviceTime)}"
                }
            }
        }
    }

    /**
     * Only raw is compared, so equal raw strings with different server or device times are equal,
     * consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean = when {
        other !is ServerTimestamp -> false
        other === this -> true
        else -> raw == other.raw
    }

    override fun hashCode(): Int = raw.hashCode()

    override fun toString(): String = describe(TimeUnit.SECONDS)

    /*
     * Formatting utils.
     */

    companion object {

        // One shared SimpleDateFormat, which is not thread-safe, so every use goes through the
        // synchronized block below; UTC makes the literal 'Z' true.
        private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        // For example, 0 gives "1970-01-01T00:00:00.000Z".
        fun format(date: Long): String = synchronized(isoFormat) { isoFormat.format(Date(date)) }

        // A null date gives null instead of a formatted string.
        fun format(date: Date?): String? = date?.time?.let { format(it) }
    }
}
