package com.veltevel.ui.keymap

/**
 * Each apiValue must stay unique, since fromApi takes the first match.
 */
enum class KeyMapActionType(val apiValue: String) {
    BLANK("blank"),
    PRODUCT_FIXED_VARIANT("product_fixed_variant"),
    PRODUCT_SELECT_VARIANT("product_select_variant"),
    FUNCTION("function"),
    NAVIGATE_KEYMAP("navigate_keymap"),
    NAVIGATE_GROUP("navigate_group"),
    NAVIGATE_PARENT_GROUP("navigate_parent_group"),
    NAVIGATE_MASTER_GROUP("navigate_master_group"),
    UNKNOWN("");

    companion object {
        /**
         * Maps the server's `action_type` slug (trimmed, lowercased) to an
         * entry by exact match, falling back to [UNKNOWN] for anything
         * unrecognized or null.
         */
        fun fromApi(raw: String?): KeyMapActionType {
            // Null becomes empty, so null and blank input both end at UNKNOWN rather than
            // throwing.
            val needle = raw?.trim()?.lowercase().orEmpty()
            return entries.firstOrNull { it.apiValue == needle } ?: UNKNOWN
        }
    }
}
