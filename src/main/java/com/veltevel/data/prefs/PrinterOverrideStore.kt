/*
 * Stores per-station print target overrides as one JSON object string keyed by printer station id,
 * reparsing it on every read. A corrupt string reads as no overrides, and setOverride then starts
 * from an empty object, dropping any earlier entries. isCustomAddress only classifies the string
 * it is given and does not read stored data.
 */
package com.veltevel.data.prefs

import android.content.Context

import org.json.JSONObject

/** Optional print-target override per printer station. */
class PrinterOverrideStore(context: Context) {
    private val prefs = context.getSharedPreferences("haze_printer_override", Context.MODE_PRIVATE)

    fun getOverride(printerStationId: String): String? {
        // A missing key defaults to an empty JSON object, so a station that was never set returns
        // null.
        val raw = prefs.getString(KEY_OVERRIDES, "{}") ?: return null
        return try {
            JSONObject(raw).optString(printerStationId, "").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    fun setOverride(printerStationId: String, value: String?) {
        val obj = try {
            JSONObject(prefs.getString(KEY_OVERRIDES, "{}") ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }
        if (!value.isNullOrBlank()) {
            obj.put(printerStationId, value.trim())
        } else {
            obj.remove(printerStationId)
        }
        prefs.edit().putString(KEY_OVERRIDES, obj.toString()).apply()
    }

    /**
     * True for a USB address as judged by PrintersCacheStore, for the word "usb" in any letter
     * case, or for anything containing a colon, such as "host:9100".
     */
    fun isCustomAddress(value: String): Boolean {
        val trimmed = value.trim()
        return PrintersCacheStore.isUsbAddress(trimmed) ||
            trimmed.equals("usb", ignoreCase = true) ||
            trimmed.contains(":")
    }

    fun getAllOverrides(): Map<String, String> {
        val obj = try {
            JSONObject(prefs.getString(KEY_OVERRIDES, "{}") ?: "{}")
        } catch (_: Exception) {
            return emptyMap()
        }
        val map = mutableMapOf<String, String>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val v = obj.optString(k, "")
            if (v.isNotBlank()) map[k] = v
        }
        return map
    }

    private companion object {
        const val KEY_OVERRIDES = "overrides"
    }
}
