/*
 * Table journal load outcome; qtyMismatch flags a successful, network-certain load whose nonzero
 * cached quantity differs from the server's.
 */
package com.veltevel.ui

data class TableJournalLoadResult(
    val ok: Boolean,
    val cachedItemQty: Int = 0,
    val serverItemQty: Int = 0,
    val tableNotOpen: Boolean = false,
    val networkUncertain: Boolean = false
) {
    val qtyMismatch: Boolean
        get() = ok && !networkUncertain && cachedItemQty > 0 && cachedItemQty != serverItemQty
}
