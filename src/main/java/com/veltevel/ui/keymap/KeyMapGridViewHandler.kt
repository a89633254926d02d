/*
 * Shows a key map grid on the screen; outside key map mode it refreshes instead, otherwise cells,
 * columns and back button visibility come from the grid.
 */
package com.veltevel.ui.keymap

import android.view.View

internal fun KeyMapScreenBinder.handleKeyMapGridView(grid: KeyMapGridView?) {
    if (!viewModel.isKeyMapMode()) {
        // Key map mode is off: rebuild the regular layout instead.
        refresh()
        return
    }
    // Stored before submit so the span lookup reads these cells by position; a null grid gives no
    // cells and four columns.
    gridCells = grid?.cells.orEmpty()
    gridLayoutManager.spanSizeLookup = keyMapSpanSizeLookup
    gridLayoutManager.spanCount = grid?.columns ?: 4
    keyMapAdapter.submit(gridCells)
    binding.btnGroupBackTop.visibility =
        if (grid?.showBack == true) View.VISIBLE else View.GONE
    applyFullWidthKeyMapTabs(binding.productGroupTabs)
    scheduleTileResize()
}
