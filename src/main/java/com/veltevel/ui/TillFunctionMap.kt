/*
 * Holds a till's button layout as one portrait bar and three landscape rows of slots, read from
 * and written to JSON. parse and parseFromStoredJson turn each JSON array into slots, then
 * resolveSlots fits each list to a fixed size so every position from zero up has a slot, blank
 * where none was given. forOpenAmountMode returns a changed copy rather than editing in place, and
 * toJson writes the slots back under the same keys that parse reads.
 */
package com.veltevel.ui

import org.json.JSONArray
import org.json.JSONObject

data class TillFunctionMap(
    val id: String?,
    val name: String?,
    val portraitBar: List<TillFunctionMapSlot>,
    val landscapeRow1: List<TillFunctionMapSlot>,
    val landscapeRow2: List<TillFunctionMapSlot>,
    val landscapeRow3: List<TillFunctionMapSlot>,
) {
    companion object {
        /**
         * parse always yields exactly this many portrait slots, and LANDSCAPE_ROW_SLOT_COUNT per
         * landscape row.
         */
        const val PORTRAIT_SLOT_COUNT = 9
        const val LANDSCAPE_ROW_SLOT_COUNT = 7

        fun parse(obj: JSONObject?): TillFunctionMap? {
            if (obj == null) return null
            // Ids that are missing or only whitespace become null, so toJson later leaves the key
            // out.
            val id = obj.optString("id", "").trim().takeIf { it.isNotBlank() }
            val name = obj.optString("name", "").trim().takeIf { it.isNotBlank() }
            return TillFunctionMap(
                id = id,
                name = name,
                portraitBar =
                    resolveSlots(
                        parseSlotArray(obj.optJSONArray("portrait_bar")),
                        PORTRAIT_SLOT_COUNT,
                    ),
                landscapeRow1 =
                    resolveSlots(
                        parseSlotArray(obj.optJSONArray("landscape_row1")),
                        LANDSCAPE_ROW_SLOT_COUNT,
                    ),
                landscapeRow2 =
                    resolveSlots(
                        parseSlotArray(obj.optJSONArray("landscape_row2")),
                        LANDSCAPE_ROW_SLOT_COUNT,
                    ),
                landscapeRow3 =
                    resolveSlots(
                        parseSlotArray(obj.optJSONArray("landscape_row3")),
                        LANDSCAPE_ROW_SLOT_COUNT,
                    ),
            )
        }

        fun parseFromStoredJson(raw: String?): TillFunctionMap? {
            if (raw.isNullOrBlank()) return null
            // Malformed JSON makes the JSONObject constructor throw; runCatching turns that into
            // null, the same result as a null or blank input.
            return runCatching { parse(JSONObject(raw)) }.getOrNull()
        }

        private fun parseSlotArray(arr: JSONArray?): List<TillFunctionMapSlot> {
            if (arr == null) return emptyList()
            val out = mutableListOf<TillFunctionMapSlot>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, but i still advances, so later entries
                // without a slot field keep their array position.
                val item = arr.optJSONObject(i) ?: continue
                // With no slot field, the array position is used; for example, the third object
                // gets slot 2.
                val slot = item.optInt("slot", i)
                val key = TillFunctionKey.fromApi(item.optString("function_key", "blank"))
                var label = item.optString("label", "")
                // A hold-sale slot labelled Note, in any letter case, is relabelled Hold Sale;
                // every other key keeps its label.
                if (key == TillFunctionKey.HOLD_SALE && label.equals("Note", ignoreCase = true)) {
                    label = "Hold Sale"
                }
                val customAmount =
                    if (item.has("custom_amount") && !item.isNull("custom_amount")) {
                        item.optDouble("custom_amount", Double.NaN).takeIf { !it.isNaN() }
                    } else {
                        null
                    }
                out += TillFunctionMapSlot(slot, key, label, customAmount)
            }
            return out
        }

        private fun resolveSlots(
            slots: List<TillFunctionMapSlot>,
            count: Int,
        ): List<TillFunctionMapSlot> {
            // If two slots share a number, associateBy keeps the later one.
            val byIndex = slots.associateBy { it.slot }
            // Slot numbers outside 0 until count are dropped and gaps are filled with blank slots;
            // for example, slots 0 and 2 with count 3 give slot 0, a blank slot 1, then slot 2.
            return (0 until count).map { index ->
                byIndex[index] ?: TillFunctionMapSlot(index, TillFunctionKey.BLANK, "")
            }
        }

        private fun slotsToJson(slots: List<TillFunctionMapSlot>): JSONArray {
            val arr = JSONArray()
            slots.forEach { slot ->
                arr.put(
                    JSONObject().apply {
                        put("slot", slot.slot)
                        put("function_key", slot.functionKey.apiValue)
                        put("label", slot.label)
                        // custom_amount is written only when set, which matches parse treating a
                        // missing key as null.
                        slot.customAmount?.let { put("custom_amount", it) }
                    },
                )
            }
            return arr
        }
    }

    /** Landscape row 3 expandable section has at least one non-blank slot. */
    fun landscapeExpandableHasButtons(): Boolean =
        landscapeRow3.any { it.functionKey != TillFunctionKey.BLANK }

    /** True if the portrait bar slots after the first four have at least one non-blank. */
    fun portraitExpandableHasButtons(): Boolean =
        portraitBar
            .drop(4)
            .any { it.functionKey != TillFunctionKey.BLANK }

    /**
     * When open-amount mode is enabled, shows transaction description on a portrait bar slot:
     * the first Member slot from index 4 on, else slot 6 (or the last slot if the bar is shorter).
     */
    fun forOpenAmountMode(enabled: Boolean): TillFunctionMap {
        if (!enabled) return this
        val bar = portraitBar.toMutableList()
        // A bar of four or fewer slots has nothing from index 4 on to replace, so the map is
        // returned unchanged.
        if (bar.size <= 4) return this
        // Picks the list position of the first MEMBER slot whose slot number is 4 or more; failing
        // that, position 6, or the last position when the bar has fewer than seven. In the default
        // bar, Member is slot 6, so index 6 is chosen.
        val memoIdx =
            bar.indexOfFirst {
                it.functionKey == TillFunctionKey.MEMBER &&
                    it.slot >= 4
            }.let { if (it >= 0) it else minOf(6, bar.lastIndex) }
        bar[memoIdx] =
            bar[memoIdx].copy(
                functionKey = TillFunctionKey.TRANSACTION_DESCRIPTION,
                label = "Txn description",
            )
        // Only portraitBar changes; the landscape rows are the same lists as in the original.
        return copy(portraitBar = bar)
    }

    /** Serialises the map to JSON. */
    fun toJson(): JSONObject {
        val root = JSONObject()
        // A null id or name is left out, so parse reads it back as null.
        id?.let { root.put("id", it) }
        name?.let { root.put("name", it) }
        root.put("portrait_bar", slotsToJson(portraitBar))
        root.put("landscape_row1", slotsToJson(landscapeRow1))
        root.put("landscape_row2", slotsToJson(landscapeRow2))
        root.put("landscape_row3", slotsToJson(landscapeRow3))
        return root
    }
}
