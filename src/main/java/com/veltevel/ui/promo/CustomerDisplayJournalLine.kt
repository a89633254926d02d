/*
 * One row of the customer display journal, holding preformatted text values.
 */
package com.veltevel.ui.promo

data class CustomerDisplayJournalLine(
    val name: String,
    val subtitle: String?,
    val qty: String,
    val total: String,
    val isPending: Boolean,
)
