/*
 * Builds a key map layout, meaning one key set plus the key maps it points to, out of loosely
 * shaped JSON config. Data and till JSON go through parseFromConfigData: a key set is chosen,
 * wrapped together with a key_maps array, and passed to parse, which drops inactive maps.
 * parseCatalogFromConfigData instead merges every map and set it finds in data, till and an
 * already assigned layout, deduplicated by id. parseKeyMap and parseButton accept several
 * alternative field names and fill in defaults, so partial records still parse.
 */
package com.veltevel.ui.keymap

import com.veltevel.data.configurator.cleanCatalogLabel
import com.veltevel.data.configurator.optCatalogString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class KeyMapLayout(
    val keySet: KeyMapSet,
    val keyMaps: List<KeyMap>,
) {
    /**
     * associateBy keeps the last map for a repeated id, so a duplicate later in keyMaps shadows an
     * earlier one here.
     */
    val keyMapsById: Map<String, KeyMap> = keyMaps.associateBy { it.id }

    /**
     * The key set's id order decides the result; ids with no matching map are skipped and maps the
     * set does not list are left out.
     */
    fun orderedKeyMaps(): List<KeyMap> = keySet.keymapIds.mapNotNull { keyMapsById[it] }

    /**
     * Writes every map, not only the ordered ones, under the same key_set and key_maps keys that
     * parse reads back.
     */
    fun toJson(): JSONObject {
        val root = JSONObject()
        root.put("key_set", keySet.toJson())
        val maps = JSONArray()
        keyMaps.forEach { maps.put(it.toJson()) }
        root.put("key_maps", maps)
        return root
    }

    companion object {
        /**
         * Returns null when the input is null, when the key set does not parse, or when no active
         * map remains after filtering.
         */
        fun parse(data: JSONObject?): KeyMapLayout? {
            if (data == null) return null
            val keySet = KeyMapSet.parse(data.optJSONObject("key_set")) ?: return null
            val keyMaps = parseKeyMapsArray(data.optJSONArray("key_maps")).filter { it.isActive }
            if (keyMaps.isEmpty()) return null
            return KeyMapLayout(keySet, keyMaps)
        }

        @Throws(JSONException::class)
        fun parseFromConfigData(data: JSONObject?, till: JSONObject? = null): KeyMapLayout? {
            // An explicit empty assignment on the till wins even when data carries a usable key
            // set.
            if (explicitlyUnassigned(till)) return null
            // An empty inline key_set object counts as missing, so the lookup falls through to
            // matching an id against data's key_sets.
            val tillSet = till?.optJSONObject("key_set")?.takeIf { it.length() > 0 }
            val keySetJson = tillSet ?: resolveKeySetFromId(data, till) ?: return null
            val wrapped = JSONObject().apply {
                put("key_set", keySetJson)
                // put returns the object, so the till's key_maps is used only when data has no
                // key_maps array at all, not when data's array is empty.
                data?.optJSONArray("key_maps")?.let { put("key_maps", it) }
                    ?: till?.optJSONArray("key_maps")?.let { put("key_maps", it) }
            }
            return parse(wrapped)
        }

        fun parseCatalogFromConfigData(
            data: JSONObject?,
            till: JSONObject? = null,
            assigned: KeyMapLayout? = null,
        ): KeyMapCatalog {
            // Later sources replace earlier ones with the same id, but a linked map keeps the
            // first insertion position; a map in both data and till sits at data's place with
            // till's content.
            val mapsById = linkedMapOf<String, KeyMap>()
            parseKeyMapsArray(data?.optJSONArray("key_maps")).filter { it.isActive }
                .forEach { mapsById[it.id] = it }
            parseKeyMapsArray(till?.optJSONArray("key_maps")).filter { it.isActive }
                .forEach { mapsById[it.id] = it }
            // Maps from the assigned layout are added last without an isActive check, so they
            // always win.
            assigned?.keyMaps?.forEach { mapsById[it.id] = it }

            // Sets are merged in the order data key_sets, data key_set, till key_set, then the
            // assigned set, later ones overriding by id.
            val setsById = linkedMapOf<String, KeyMapSet>()
            data?.optJSONArray("key_sets")?.let { sets ->
                for (i in 0 until sets.length()) {
                    addSet(setsById, sets.optJSONObject(i))
                }
            }
            addSet(setsById, data?.optJSONObject("key_set"))
            addSet(setsById, till?.optJSONObject("key_set"))
            assigned?.keySet?.let { setsById[it.id] = it }

            return KeyMapCatalog(
                sets = setsById.values.toList(),
                maps = mapsById.values.toList(),
            )
        }

        private fun addSet(into: MutableMap<String, KeyMapSet>, raw: JSONObject?) {
            KeyMapSet.parse(raw)?.let { into[it.id] = it }
        }

        /**
         * Blank input and any exception thrown while building or parsing the JSON both give null.
         */
        fun parseFromStoredJson(raw: String?): KeyMapLayout? {
            if (raw.isNullOrBlank()) return null
            return runCatching { parse(JSONObject(raw)) }.getOrNull()
        }

        /**
         * Entries that are not objects and maps without an id are skipped; inactive maps are kept
         * here and filtered by the callers.
         */
        fun parseKeyMapsArray(arr: JSONArray?): List<KeyMap> {
            if (arr == null) return emptyList()
            val maps = ArrayList<KeyMap>(arr.length())
            for (i in 0 until arr.length()) {
                val map = arr.optJSONObject(i)?.let { parseKeyMap(it) } ?: continue
                maps.add(map)
            }
            return maps
        }

        /** A till carrying a key set id field whose value is null, blank or "null" has no key set assigned. */
        private fun explicitlyUnassigned(till: JSONObject?): Boolean {
            if (till == null) return false
            val hasKey = till.has("key_set_id") || till.has("keySetId") || till.has("keymap_set_id")
            if (!hasKey) return false
            // Only the first present field is checked: with key_set_id set to "" and keySetId set
            // to "abc", the till still counts as unassigned.
            val value = when {
                till.has("key_set_id") -> till.opt("key_set_id")
                till.has("keySetId") -> till.opt("keySetId")
                else -> till.opt("keymap_set_id")
            }
            if (value == null || value == JSONObject.NULL) return true
            val id = value.toString().trim()
            return id.isEmpty() || id.equals("null", ignoreCase = true)
        }

        /**
         * Takes the first non-blank id among the three till fields and returns the first entry of
         * data's key_sets whose trimmed id matches it, ignoring case.
         */
        private fun resolveKeySetFromId(data: JSONObject?, till: JSONObject?): JSONObject? {
            val setId = listOf(
                till?.optString("key_set_id", "").orEmpty(),
                till?.optString("keySetId", "").orEmpty(),
                till?.optString("keymap_set_id", "").orEmpty(),
            ).map { it.trim() }
                .firstOrNull { it.isNotEmpty() }
                ?: return null
            val sets = data?.optJSONArray("key_sets") ?: return null
            for (i in 0 until sets.length()) {
                val raw = sets.optJSONObject(i) ?: continue
                if (raw.optString("id", "").trim().equals(setId, ignoreCase = true)) return raw
            }
            return null
        }

        private fun parseKeyMap(obj: JSONObject): KeyMap? {
            // A blank id returns null from parseKeyMap itself, so such a map is dropped.
            val id = obj.optString("id", "").trim().ifBlank { return null }
            val buttonsArr = obj.optJSONArray("buttons") ?: JSONArray()
            val buttons = buildList {
                for (i in 0 until buttonsArr.length()) {
                    buttonsArr.optJSONObject(i)?.let { add(parseButton(it)) }
                }
            }
            val headerRows = parseHeaderRows(obj.optJSONArray("header_rows"))
            return KeyMap(
                id = id,
                name = obj.optString("name", "").trim().ifBlank { "Page" },
                description = obj.optString("description", "").trim().ifBlank { null },
                gridColumns = obj.optInt("grid_columns", 4).coerceIn(1, 12),
                gridRows = obj.optInt("grid_rows", 3).coerceIn(1, 20),
                buttons = buttons,
                headerRows = headerRows,
                isActive = obj.optBoolean("is_active", true) || !obj.has("is_active"),
            )
        }

        private fun parseHeaderRows(arr: JSONArray?): List<KeyMapHeaderRow> {
            if (arr == null) return emptyList()
            val rows = ArrayList<KeyMapHeaderRow>(arr.length())
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // A label that is blank after cleaning drops the whole header row.
                val label = cleanCatalogLabel(obj.optString("label", "")).orEmpty()
                if (label.isBlank()) continue
                rows.add(
                    KeyMapHeaderRow(
                        afterRow = obj.optInt("after_row", 1).coerceAtLeast(1),
                        label = label,
                    ),
                )
            }
            // Rows are sorted by afterRow and then by label, so two rows with after_row 2 end up
            // in alphabetical order.
            return rows.sortedWith(compareBy({ it.afterRow }, { it.label }))
        }

        private fun parseButton(obj: JSONObject): KeyMapButton {
            // The product object may appear under either key; it is also searched for a nested
            // variant and as a fallback source of ids.
            val productObj = obj.optJSONObject("product") ?: obj.optJSONObject("selling_product")
            val variantObj =
                obj.optJSONObject("selling_variation")
                    ?: obj.optJSONObject("variant")
                    ?: productObj?.optJSONObject("selling_variation")
            val groupObj =
                obj.optJSONObject("product_group")
                    ?: obj.optJSONObject("master_product_group")
                    ?: obj.optJSONObject("parent_product_group")

            // Negative positions are raised to 0, and a missing position also gives 0.
            return KeyMapButton(
                position = obj.optInt("position", 0).coerceAtLeast(0),
                actionType = KeyMapActionType.fromApi(obj.optString("action_type", "")),
                label = if (obj.has("label") && !obj.isNull("label")) {
                    cleanCatalogLabel(obj.optString("label", ""))
                } else {
                    null
                },
                color = obj.optString("color", "#6366f1").trim().ifBlank { "#6366f1" },
                productId = listOf("product_id", "selling_product_id", "_id", "id")
                    .firstNotNullOfOrNull { key -> obj.optString(key, "").trim().takeIf { it.isNotBlank() } }
                    ?: productObj?.let { p ->
                        listOf("_id", "id", "product_id")
                            .firstNotNullOfOrNull { key -> p.optString(key, "").trim().takeIf { it.isNotBlank() } }
                    },
                variantId = obj.optString("variant_id", "").trim().takeIf { it.isNotBlank() }
                    ?: obj.optString("selling_variation_id", "").trim().takeIf { it.isNotBlank() }
                    ?: variantObj?.let { v ->
                        listOf("id", "_id", "variant_id", "selling_variation_id")
                            .firstNotNullOfOrNull { key -> v.optString(key, "").trim().takeIf { it.isNotBlank() } }
                    }
                    ?: productObj?.optString("selling_variation_id", "")?.trim()?.takeIf { it.isNotBlank() },
                productNameHint = productObj?.let { it.optCatalogString("name", "product_name", "title") }
                    ?: obj.optCatalogString("product_name", "productName", "name", "title"),
                variantNameHint = variantObj?.let {
                    it.optCatalogString("variation_name", "variationName", "name", "description", "label")
                }
                    ?: obj.optCatalogString("variation_name", "variationName", "variant_name", "variantName", "description"),
                functionKey = obj.optString("function_key", "").trim().takeIf { it.isNotBlank() },
                targetKeymapId = obj.optString("target_keymap_id", "").trim().takeIf { it.isNotBlank() },
                groupId = obj.optString("group_id", "").trim().takeIf { it.isNotBlank() }
                    ?: groupObj?.let { g ->
                        listOf("id", "_id", "group_id", "product_group_id")
                            .firstNotNullOfOrNull { key -> g.optString(key, "").trim().takeIf { it.isNotBlank() } }
                    },
                groupNameHint = groupObj?.let { it.optCatalogString("name", "title", "label") }
                    ?: obj.optCatalogString("group_name", "product_group_name", "name"),
            )
        }
    }
}
