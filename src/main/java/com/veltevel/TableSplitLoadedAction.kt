/*
 * Applies a loaded table journal and backs out of table split mode if it left nothing to split.
 */
package com.veltevel

import android.widget.Toast
import com.veltevel.data.log.TillToast
import com.veltevel.ui.TableJournalLoadResult

internal class TableSplitLoadedAction(
    private val activity: MainActivity,
    private val result: TableJournalLoadResult,
) {
    fun run() {
        activity.handleTableJournalLoadResult(result)
        // Read after applying the result, so the check sees the basket the load produced.
        val itemsFromTable = activity.viewModel.basketDisplayItems.value
        if (itemsFromTable.isEmpty()) {
            activity.viewModel.exitTableSplitItemMode()
            activity.dismissPortraitBasketDialog()
            TillToast.show(activity, "No items on table to split", Toast.LENGTH_SHORT)
        }
    }
}
