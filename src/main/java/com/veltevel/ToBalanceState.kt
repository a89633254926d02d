/*
 * Packs the basket display items, open amount, product count, table and table total into a
 * BalanceState, in that order.
 */
package com.veltevel

import com.veltevel.ui.BasketDisplayItem

internal fun toBalanceState(
    displayItems: List<BasketDisplayItem>, openAmount: String, productCount: Int, table: Pair<String, String>?, tableTotal: Double?
): BalanceState =
    BalanceState(displayItems, openAmount, productCount, table, tableTotal)
