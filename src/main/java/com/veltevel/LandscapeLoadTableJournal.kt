package com.veltevel

import com.veltevel.ui.TableJournalLoadResult

/** Loads a till table's saved items into this terminal for journal editing. */
internal class LandscapeLoadTableJournal(
    private val activity: MainActivity,
    private val table: Pair<String, String>,
) {
    suspend fun run() {

        // Only the pair's first value is passed to identify the table; the result is handled on
        // the UI thread.
        val result: TableJournalLoadResult = activity.viewModel.loadTableItemsIntoBasket(table.first)
        activity.runOnUiThread {
            activity.handleTableJournalLoadResult(result)
        }
    }
}
