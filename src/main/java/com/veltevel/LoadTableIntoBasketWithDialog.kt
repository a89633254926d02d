/*
 * Loads a table's items into the basket like the plain variant, then, on the UI thread, handles
 * the result and opens the basket dialog.
 */
package com.veltevel

import kotlin.Pair

private suspend fun MainActivity.loadTableIntoBasketWithDialog(table: Pair<String, String>) {
        val result = viewModel.loadTableItemsIntoBasket(table.first)
        runOnUiThread {
            handleTableJournalLoadResult(result)
            // Reads the basket items after the result handler has run, so the dialog gets the
            // value current at that point.
            showBasketDialog(viewModel.basketDisplayItems.value)
        }
    }
