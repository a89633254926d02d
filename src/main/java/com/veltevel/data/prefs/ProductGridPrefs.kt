/*
 * Persists the product grid column count, clamped to MIN_COLUMNS..MAX_COLUMNS when saving and
 * again when reading.
 */
package com.veltevel.data.prefs

import android.content.Context

/** Product grid column count (local preference, 2–12). */
class ProductGridPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("haze_grid", Context.MODE_PRIVATE)

    /**
     * Default 4 applies when unset, and a stored 20 would read back as 12.
     */
    fun getProductGridColumns(): Int =
        prefs.getInt(KEY_COLUMNS, 4).coerceIn(MIN_COLUMNS, MAX_COLUMNS)

    fun setProductGridColumns(columns: Int) {
        prefs.edit()
            .putInt(KEY_COLUMNS, columns.coerceIn(MIN_COLUMNS, MAX_COLUMNS))
            .apply()
    }

    /**
     * True once any value has been saved, even one equal to the default.
     */
    fun hasCustomColumns(): Boolean = prefs.contains(KEY_COLUMNS)

    companion object {
        const val MIN_COLUMNS = 2
        const val MAX_COLUMNS = 12
        private const val KEY_COLUMNS = "product_grid_columns"
    }
}
