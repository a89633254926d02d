/*
 * Flow collector that forwards each emitted set of basket lines, totals pair and optional saving
 * to the customer display journal. Nothing happens when no display controller exists.
 */
package com.veltevel

import com.veltevel.ui.BasketDisplayItem
import kotlinx.coroutines.flow.FlowCollector

internal class CustomerDisplayJournalCollector(
    private val activity: MainActivity,
) : FlowCollector<Triple<List<BasketDisplayItem>, Pair<String, String>, Double?>> {
    override suspend fun emit(
        value: Triple<List<BasketDisplayItem>, Pair<String, String>, Double?>
    ) {
        val (lines, totals, saving) = value
        activity.customerDisplayController?.setJournal(
            activity.customerDisplayJournalState(lines, totals, saving)
        )
    }
}
