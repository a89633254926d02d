/*
 * Computes a basket's receipt order as a list of original indices.
 */
package com.veltevel.print

import com.veltevel.data.db.AppDatabase
import com.veltevel.ui.BasketItem

internal suspend fun sortBasketItemIndicesBody(
    items: List<BasketItem>,
    db: AppDatabase
): List<Int> {
    if (items.size <= 1) return items.indices.toList()
    val keys = SortingPrintOrder.receiptSortKeyList(db, items)
    // The index tiebreak keeps items with equal keys in basket order.
    return items.indices.sortedWith(compareBy({ keys[it] }, { it }))
}
