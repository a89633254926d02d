/*
 * Maps free-form till series names from the API onto three models. It ignores case and accepts a
 * few spelling variants. Missing input gives null.
 */
package com.veltevel.data.prefs

/**
 * Till product series, parsed from API values.
 */
enum class TillHardwareModel(val apiValue: String) {
    T1("T1"),
    T2S("T2S"),
    T2S_LITE("T2SLite");

    companion object {
        fun fromApi(raw: String?): TillHardwareModel? {
            val s = raw?.trim().orEmpty()
            // A literal "null" string, in any case, counts as absent, the same as empty or
            // whitespace-only input.
            if (s.isEmpty() || s.equals("null", ignoreCase = true)) return null
            return when {
                s.equals("T1", true) || s.equals("T1mini", true) || s.equals("T1-mini", true) -> T1
                s.equals("T2S", true) -> T2S
                s.equals("T2SLite", true) || s.equals("T2S Lite", true) || s.equals("T2S_Lite", true) -> T2S_LITE
                else -> entries.firstOrNull { it.apiValue.equals(s, ignoreCase = true) }
            }
        }
    }
}
