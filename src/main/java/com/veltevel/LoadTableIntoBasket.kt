/*
 * Loads the items of the table keyed by the pair's first value into the basket, then handles the
 * result on the UI thread.
 */
package com.veltevel

import kotlin.Pair

private suspend fun MainActivity.loadTableIntoBasket(table: Pair<String, String>) {
        val result = viewModel.loadTableItemsIntoBasket(table.first)
        runOnUiThread { handleTableJournalLoadResult(result) }
    }
