/*
 * Shows a cached table list by filling the adapter, refreshing the action buttons and hiding the
 * loading indicators, and shows "No open tables" only when the list is empty.
 */
package com.veltevel

import android.view.View
import com.veltevel.data.repositories.TableServiceRepository

internal fun TablesActivity.showCachedTables(cached: List<TableServiceRepository.StoredSaleItem>) {
    tableAdapter?.setItems(cached)
    updateTableActionButtons()
    binding.tablesLoadingOverlay.visibility = View.GONE
    binding.tablesProgress.visibility = View.GONE
    binding.tablesEmpty.visibility = if (cached.isEmpty()) View.VISIBLE else View.GONE
    if (cached.isEmpty()) binding.tablesEmpty.text = "No open tables"
}
