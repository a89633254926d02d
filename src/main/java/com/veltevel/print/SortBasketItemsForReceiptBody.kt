/*
 * Reorders basket items for the receipt by mapping the index order from sortBasketItemIndices back
 * to items.
 */
package com.veltevel.print

import com.veltevel.data.db.AppDatabase
import com.veltevel.ui.BasketItem

internal suspend fun sortBasketItemsForReceiptBody(
    items: List<BasketItem>,
    db: AppDatabase
): List<BasketItem> {
    // Zero or one item skips the index sort.
    if (items.size <= 1) return items
    val order = SortingPrintOrder.sortBasketItemIndices(db, items)
    return order.map { items[it] }
}
