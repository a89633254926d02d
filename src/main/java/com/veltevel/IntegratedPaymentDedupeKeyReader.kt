package com.veltevel

import org.json.JSONObject

/**
 * Reads the string at a key of [root], trimmed; returns null when it is missing or blank.
 */
class IntegratedPaymentDedupeKeyReader(
    private val root: JSONObject,
) : (String) -> String? {
    override fun invoke(key: String): String? {
        // A missing key falls back to empty, and whitespace-only values trim to empty, so both
        // yield null.
        val s = root.optString(key, "").trim()
        return s.ifEmpty { null }
    }
}
