/*
 * Enumerates drawer sources with their stored string form; only the two serial variants expose a
 * device path.
 */
package com.veltevel.data.prefs

enum class CashDrawerSource(val prefValue: String) {
    AUTO("auto"),
    ONBOARD("onboard"),
    PRINTER("printer"),
    TTY_S1("ttyS1"),
    TTY_S6("ttyS6"),
    OFF("off"),
    ;

    val serialPath: String?
        get() = when (this) {
            TTY_S1 -> "/dev/ttyS1"
            TTY_S6 -> "/dev/ttyS6"
            else -> null
        }

    companion object {
        /**
         * Matching trims and ignores case, so " TTYs1 " gives TTY_S1, and null, blank or unknown
         * input gives AUTO.
         */
        fun fromPref(raw: String?): CashDrawerSource {
            val v = raw?.trim().orEmpty()
            return entries.find { it.prefValue.equals(v, ignoreCase = true) } ?: AUTO
        }
    }
}
