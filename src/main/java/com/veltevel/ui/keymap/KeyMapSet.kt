/*
 * Holds a named set of key map ids and converts it to and from JSON; parse rejects input without a
 * usable id or ids and fills defaults for the rest.
 */
package com.veltevel.ui.keymap

import org.json.JSONArray
import org.json.JSONObject

data class KeyMapSet(
    val id: String,
    val name: String,
    val description: String?,
    val isDefault: Boolean,
    val keymapIds: List<String>,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        // A null description is left out rather than written, which matches parse mapping a blank
        // one back to null.
        description?.let { put("description", it) }
        put("is_default", isDefault)
        put("keymap_ids", JSONArray().apply { keymapIds.forEach { put(it) } })
    }

    companion object {
        fun parse(obj: JSONObject?): KeyMapSet? {
            if (obj == null) return null
            val id = obj.optString("id", "").trim().takeIf { it.isNotBlank() } ?: return null
            val arr = obj.optJSONArray("keymap_ids") ?: JSONArray()
            val keymapIds = buildList {
                for (i in 0 until arr.length()) {
                    arr.optString(i, "").trim().takeIf { it.isNotBlank() }?.let { add(it) }
                }
            }
            // Blank entries are dropped first, so ids of [" ", ""] leave the list empty and the
            // whole set is rejected.
            if (keymapIds.isEmpty()) return null
            return KeyMapSet(
                id = id,
                name = obj.optString("name", "").trim().ifBlank { "Key set" },
                description = obj.optString("description", "").trim().ifBlank { null },
                isDefault = obj.optBoolean("is_default", false),
                keymapIds = keymapIds,
            )
        }
    }
}
