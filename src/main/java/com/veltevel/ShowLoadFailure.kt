/*
 * Reports a failed table load while still listing any cached tables. The empty label becomes a
 * tap-to-retry message whose click calls loadTables again.
 */
package com.veltevel

import android.view.View
import com.veltevel.data.repositories.TableServiceRepository

internal fun TablesActivity.showLoadFailure(cached: List<TableServiceRepository.StoredSaleItem>) {
    binding.tablesLoadingOverlay.visibility = View.GONE
    binding.tablesProgress.visibility = View.GONE
    binding.tablesEmpty.visibility = View.VISIBLE
    binding.tablesEmpty.text = "Tables temporarily unavailable.\nTap to try again."
    binding.tablesEmpty.isClickable = true
    binding.tablesEmpty.setOnClickListener { loadTables() }
    tableAdapter?.setItems(cached)
    updateTableActionButtons()
}
