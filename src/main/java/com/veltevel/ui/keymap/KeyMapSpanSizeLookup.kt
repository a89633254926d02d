/*
 * Sizes grid cells so header rows span the full width and all other cells take one column.
 */
package com.veltevel.ui.keymap

import androidx.recyclerview.widget.GridLayoutManager

internal class KeyMapSpanSizeLookup(
    private val binder: KeyMapScreenBinder,
) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        val cell = binder.gridCells.getOrNull(position) ?: return 1
        return if (cell is KeyMapGridCell.HeaderRow) {
            // Kept at least 1, so a header still gets a valid span size when the span count is 0.
            binder.gridLayoutManager.spanCount.coerceAtLeast(1)
        } else {
            1
        }
    }
}
