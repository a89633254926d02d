/*
 * Combines stored key sets and key maps into one catalog that can be read from and written to
 * JSON, and builds a layout for a chosen set. Parsing keeps only active maps. An empty or
 * unreadable store gives no catalog at all.
 */
package com.veltevel.ui.keymap

import org.json.JSONArray
import org.json.JSONObject

data class KeyMapCatalog(
    val sets: List<KeyMapSet>,
    val maps: List<KeyMap>,
) {
    val mapsById: Map<String, KeyMap> = maps.associateBy { it.id }

    fun layoutForSetId(setId: String): KeyMapLayout? {
        // Set ids match ignoring case, so "Main" finds a set stored as "main"; the first match
        // wins.
        val set = sets.find { it.id.equals(setId, ignoreCase = true) } ?: return null
        // Keeps the set's own keymapIds order, dropping ids with no map and maps that are
        // inactive.
        val ordered = set.keymapIds.mapNotNull { mapsById[it] }.filter { it.isActive }
        if (ordered.isEmpty()) return null
        return KeyMapLayout(set, ordered)
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("key_sets", JSONArray().apply { sets.forEach { put(it.toJson()) } })
        put("key_maps", JSONArray().apply { maps.forEach { put(it.toJson()) } })
    }

    companion object {
        fun parseFromStoredJson(raw: String?): KeyMapCatalog? {
            if (raw.isNullOrBlank()) return null
            // Malformed JSON or any throw while parsing yields null instead of an exception.
            return runCatching {
                val obj = JSONObject(raw)
                val sets = mutableListOf<KeyMapSet>()
                obj.optJSONArray("key_sets")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        KeyMapSet.parse(arr.optJSONObject(i))?.let(sets::add)
                    }
                }
                val maps = KeyMapLayout.parseKeyMapsArray(obj.optJSONArray("key_maps"))
                    .filter { it.isActive }
                if (sets.isEmpty() && maps.isEmpty()) null else KeyMapCatalog(sets, maps)
            }.getOrNull()
        }
    }
}
