/*
 * Applies a fresh table load result by hiding the loading indicators, filling the adapter and
 * refreshing the action buttons.
 */
package com.veltevel

import android.view.View
import com.veltevel.data.repositories.TableServiceRepository

internal fun TablesActivity.showLoadResult(result: TableServiceRepository.TablesLoadResult) {
    binding.tablesLoadingOverlay.visibility = View.GONE
    binding.tablesProgress.visibility = View.GONE
    if (result.list.isEmpty()) {
        binding.tablesEmpty.visibility = View.VISIBLE
        binding.tablesEmpty.text = "No open tables"
        binding.tablesEmpty.isClickable = true
        binding.tablesEmpty.setOnClickListener { loadTables() }
    } else {
        binding.tablesEmpty.visibility = View.GONE
        // Removes any retry handler left on the label by an earlier empty or failed load.
        binding.tablesEmpty.setOnClickListener(null)
    }
    tableAdapter?.setItems(result.list)
    updateTableActionButtons()
    // A changesCount above zero highlights the sync-all button; a count of zero leaves the
    // highlight as it was.
    if (result.changesCount > 0) setSyncAllButtonHighlight(true)
}
