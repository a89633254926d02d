/*
 * Immutable snapshot of a basket's displayed items, open amount, product count and optional table.
 */
package com.veltevel

import com.veltevel.ui.BasketDisplayItem

internal data class BalanceState(
    val displayItems: List<BasketDisplayItem>,
    val openAmount: String,
    val productCount: Int,
    val table: Pair<String, String>?,
    val tableTotal: Double?
)
