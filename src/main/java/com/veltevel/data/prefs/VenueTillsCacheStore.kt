/*
 * Stores a normalized list of till connection records in private SharedPreferences and looks one
 * up by id. cacheTills reads each incoming object under several alternative key spellings and
 * writes fixed snake_case keys. It then replaces the whole stored array in one write. getTill
 * parses that array back and turns the first case-insensitive id match into a CachedTill. The two
 * methods share only the "tills" entry, so getTill returns null until cacheTills has saved
 * something.
 */
package com.veltevel.data.prefs

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Caches till local API info (IP + port + key).
 */
class VenueTillsCacheStore(context: Context) {
    private val prefs = context.getSharedPreferences("haze_venue_tills_cache", Context.MODE_PRIVATE)

    fun cacheTills(tills: List<JSONObject>) {
        val array = JSONArray()
        for (till in tills) {
            // A till with no id under any of the three keys is dropped, since getTill can only
            // find records by id.
            val id = PrintersCacheStore.jsonOptionalString(till, "id", "_id", "till_id") ?: continue
            val obj = JSONObject()
            obj.put("id", id)
            PrintersCacheStore.jsonOptionalString(till, "ip_address", "ipAddress")?.let { obj.put("ip_address", it) }
            // An absent, non-numeric or out-of-range port is stored as 8888, so every cached
            // record carries a port.
            obj.put("local_api_port", till.parsePort() ?: 8888)
            PrintersCacheStore.jsonOptionalString(till, "local_api_key", "till_local_api_key", "localApiKey")?.let { obj.put("local_api_key", it) }
            PrintersCacheStore.jsonOptionalString(till, "local_api_endpoint", "localApiEndpoint")?.let { obj.put("local_api_endpoint", it) }
            obj.put(
                "tunnel_enabled",
                till.optBoolean("local_api_tunnel_enabled", false) ||
                    till.optBoolean("localApiTunnelEnabled", false),
            )
            PrintersCacheStore.jsonOptionalString(
                till,
                "local_api_tunnel_ws_base_url",
                "local_api_tunnel_relay_url",
                "localApiTunnelWsBaseUrl",
            )?.let { obj.put("tunnel_ws_base_url", it) }
            // The key is written only when a source key holds a non-null value, which lets getTill
            // tell "unset" (null) apart from false.
            till.parseOptionalBoolean("share_printers_enabled", "sharePrintersEnabled")?.let {
                obj.put("share_printers_enabled", it)
            }
            array.put(obj)
        }
        // The previous list is overwritten entirely, so an empty input leaves an empty array, and
        // apply() writes it asynchronously.
        prefs.edit().putString(KEY_TILLS, array.toString()).apply()
    }

    data class CachedTill(
        val id: String,
        val ipAddress: String?,
        val localApiPort: Int,
        val localApiKey: String?,
        val localApiEndpoint: String?,
        val tunnelEnabled: Boolean,
        val tunnelWsBaseUrl: String?,
        val sharePrintersEnabled: Boolean?,
    )

    fun getTill(tillId: String): CachedTill? {
        val searchId = tillId.trim()
        if (searchId.isBlank()) return null

        val raw = prefs.getString(KEY_TILLS, null) ?: return null
        return try {
            val array = JSONArray(raw)
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                // Only the query is trimmed; the stored id is compared as saved, ignoring case.
                if (obj.optString("id", "").equals(searchId, ignoreCase = true)) {
                    return CachedTill(
                        id = obj.optString("id"),
                        ipAddress = obj.optString("ip_address", "").takeIf { it.isNotBlank() },
                        localApiPort = obj.optInt("local_api_port", 8888),
                        localApiKey = obj.optString("local_api_key", "").takeIf { it.isNotBlank() },
                        localApiEndpoint = obj.optString("local_api_endpoint", "").takeIf { it.isNotBlank() },
                        tunnelEnabled = obj.optBoolean("tunnel_enabled", false),
                        tunnelWsBaseUrl = obj.optString("tunnel_ws_base_url", "").takeIf { it.isNotBlank() },
                        sharePrintersEnabled = if (obj.has("share_printers_enabled") && !obj.isNull("share_printers_enabled")) {
                            obj.optBoolean("share_printers_enabled")
                        } else {
                            null
                        },
                    )
                }
            }
            null
        } catch (_: Exception) {
            // A stored string that is not valid JSON gives null instead of an exception.
            null
        }
    }

    private fun JSONObject.parseOptionalBoolean(vararg keys: String): Boolean? {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            // The first present, non-null key wins; later keys are not consulted.
            return optBoolean(key, false)
        }
        return null
    }

    // Accepts the port as text or number; only 1024..65535 counts as valid.
    private fun JSONObject.parsePort(): Int? {
        for (key in listOf("local_api_port", "localApiPort")) {
            if (!has(key) || isNull(key)) continue
            val raw = optString(key, "").trim()
            if (raw.isNotEmpty()) {
                // optString also renders a JSON number as text, so numbers take this path too. A
                // non-numeric value such as "80a" ends the search with null, and "80" also gives
                // null because it is below 1024, without trying the second key.
                val parsed = raw.toIntOrNull() ?: return null
                return parsed.takeIf { it in 1024..65535 }
            }
            val direct = optInt(key, -1)
            if (direct in 1024..65535) return direct
        }
        return null
    }

    companion object {
        private const val KEY_TILLS = "tills"
    }
}
