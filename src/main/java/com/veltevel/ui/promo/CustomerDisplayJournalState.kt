/*
 * Holds the journal contents for the customer display; it counts as active only while it has at
 * least one line.
 */
package com.veltevel.ui.promo

data class CustomerDisplayJournalState(
    val lines: List<CustomerDisplayJournalLine> = emptyList(),
    val itemCountLabel: String = "",
    val totalLabel: String = "",
    val tableContext: Boolean = false,
) {
    val active get() = lines.isNotEmpty()
}
