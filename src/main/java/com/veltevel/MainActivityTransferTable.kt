/*
 * Moves the chosen split lines into the stored sale identified by ssuuid, then reports the outcome
 * on the UI thread.
 */
package com.veltevel

import android.widget.Toast

import com.veltevel.data.log.TillToast
import com.veltevel.ui.ProductListViewModel

internal suspend fun MainActivity.transferTableSplitItems(
    ssuuid: String,
    name: String,
    splitLines: List<ProductListViewModel.TableSplitLineSelection>,
) {
    val transferred = viewModel.transferSplitItemsToStoredSale(ssuuid, name, splitLines)
    runOnUiThread {
        if (transferred) {
            // The current table total is resynced from the journal only after a successful
            // transfer.
            viewModel.syncCurrentTableTotalFromJournal()
            TillToast.show(this, getString(R.string.journal_split_transfer_ok, name), Toast.LENGTH_SHORT)
        } else {
            TillToast.show(this, R.string.journal_split_transfer_failed, Toast.LENGTH_SHORT)
        }
    }
}
