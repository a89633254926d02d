/*
 * Caches prefix rules as one JSON array string plus a save timestamp; load rebuilds the list
 * through PrefixRule.fromJson.
 */
package com.veltevel.data.prefs

import android.content.Context

import com.veltevel.data.prefix.PrefixRule

import org.json.JSONArray

/** Local cache of prefix rules, stored as JSON. */
class PrefixRulesStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(rules: List<PrefixRule>) {
        val arr = JSONArray()
        rules.forEach { arr.put(it.toJson()) }
        prefs.edit()
            .putString(KEY_RULES, arr.toString())
            .putLong(KEY_SAVED_AT, System.currentTimeMillis())
            .apply()
    }

    fun load(): List<PrefixRule> {
        val raw = prefs.getString(KEY_RULES, null) ?: return emptyList()
        // A string that is not a valid JSON array, or any exception during parsing, gives an empty
        // list instead of propagating.
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects, or for which fromJson returns null, are
                    // skipped without failing the whole load.
                    val rule = arr.optJSONObject(i)?.let { PrefixRule.fromJson(it) }
                    if (rule != null) add(rule)
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    companion object {
        const val PREFS = "haze_prefixes"
        private const val KEY_RULES = "rules_json"
        private const val KEY_SAVED_AT = "saved_at"
    }
}
