/*
 * Turns a keymap, its header rows and its buttons into a JSONObject with snake_case keys. Nullable
 * fields that are null are left out rather than written, so a reader must treat a missing key as
 * no value.
 */
package com.veltevel.ui.keymap

import org.json.JSONArray
import org.json.JSONObject

internal fun KeyMap.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("name", name)
    description?.let { put("description", it) }
    put("grid_columns", gridColumns)
    put("grid_rows", gridRows)
    put("is_active", isActive)
    // The header_rows key is written only when there is at least one header row; with none, the
    // key is left out.
    if (headerRows.isNotEmpty()) {
        put(
            "header_rows",
            JSONArray().apply {
                headerRows.forEach { h ->
                    put(
                        JSONObject().apply {
                            put("after_row", h.afterRow)
                            put("label", h.label)
                        },
                    )
                }
            },
        )
    }
    // The buttons array is always written, even when it is empty.
    put(
        "buttons",
        JSONArray().apply {
            buttons.forEach { b ->
                put(
                    JSONObject().apply {
                        put("position", b.position)
                        // The action type is stored by its apiValue rather than its Kotlin name.
                        put("action_type", b.actionType.apiValue)
                        b.label?.let { put("label", it) }
                        put("color", b.color)
                        b.productId?.let { put("product_id", it) }
                        b.variantId?.let { put("variant_id", it) }
                        // The name hints go out under product_name and variation_name, not under
                        // their property names.
                        b.productNameHint?.let { put("product_name", it) }
                        b.variantNameHint?.let { put("variation_name", it) }
                        b.functionKey?.let { put("function_key", it) }
                        b.targetKeymapId?.let { put("target_keymap_id", it) }
                        b.groupId?.let { put("group_id", it) }
                        b.groupNameHint?.let { put("group_name", it) }
                    },
                )
            }
        },
    )
}
