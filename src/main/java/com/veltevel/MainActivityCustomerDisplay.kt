package com.veltevel

import kotlinx.coroutines.flow.combine

/** Combines basket items, current table and table total and collects them for the customer display journal. */
internal suspend fun MainActivity.collectCustomerDisplayJournal() {
    // Nothing reaches the display journal until each of the three flows has emitted at least once.
    combine(
        viewModel.basketDisplayItems,
        viewModel.currentTable,
        viewModel.currentTableTotal,
        customerDisplayJournalCombiner(),
    ).collect(customerDisplayJournalCollector(this))
}
