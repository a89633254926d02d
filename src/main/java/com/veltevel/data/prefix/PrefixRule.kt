package com.veltevel.data.prefix

import org.json.JSONObject

/**
 * A venue's scan prefix (GET syncApi?path=prefixes): codes starting with [prefix] are looked up as
 * [lookupType]. Cached locally by PrefixRulesStore in the form [toJson] writes.
 */
data class PrefixRule(
    val prefix: String,
    val lookupType: PrefixLookupType,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("prefix", prefix)
        .put("lookup_type", lookupType.apiValue)

    companion object {
        /** Null when the prefix is blank or the lookup type is missing or unknown. */
        fun fromJson(obj: JSONObject): PrefixRule? {
            val prefix = obj.optString("prefix", "").trim()
            if (prefix.isEmpty() || prefix == "null") return null
            val type = PrefixLookupType.fromApi(
                obj.optString("lookup_type", "").ifBlank { obj.optString("type", "") },
            ) ?: return null
            return PrefixRule(prefix, type)
        }
    }
}
