package com.veltevel.ui.keymap

import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.veltevel.databinding.ActivityMainBinding
import com.veltevel.ui.ProductListViewModel

/**
 * Shows the view model's key map grid in the till screen's product list: the grid layout manager
 * takes the key map's column count, header rows span the whole row, and tiles are sized to fill
 * the list. [refresh] rebuilds the regular product layout when key map mode is off.
 */
internal class KeyMapScreenBinder(
    val viewModel: ProductListViewModel,
    val binding: ActivityMainBinding,
    val gridLayoutManager: GridLayoutManager,
    val keyMapAdapter: KeyMapGridAdapter,
    private val onRefresh: () -> Unit,
) {
    var gridCells: List<KeyMapGridCell> = emptyList()
    val keyMapSpanSizeLookup = KeyMapSpanSizeLookup(this)

    fun refresh() = onRefresh()

    /** Key map tabs share the tab strip's width equally. */
    fun applyFullWidthKeyMapTabs(tabs: LinearLayout) {
        for (i in 0 until tabs.childCount) {
            val child = tabs.getChildAt(i)
            val lp = child.layoutParams as? LinearLayout.LayoutParams ?: continue
            lp.width = 0
            lp.weight = 1f
            child.layoutParams = lp
        }
        tabs.requestLayout()
    }

    /** After layout, splits the list's size into one tile per column and per button row. */
    fun scheduleTileResize() {
        val list = binding.recyclerView
        list.post {
            val columns = gridLayoutManager.spanCount.coerceAtLeast(1)
            val buttonCells = gridCells.count { it !is KeyMapGridCell.HeaderRow }
            val rows = ((buttonCells + columns - 1) / columns).coerceAtLeast(1)
            keyMapAdapter.setTileSizePx(list.width / columns, list.height / rows)
        }
    }
}
