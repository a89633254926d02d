/*
 * Clears pending items when a table is open, otherwise the whole basket.
 */
package com.veltevel.ui

internal fun ProductListViewModel.clearHeldWalkInBasket(tableOpen: Boolean) {
    if (tableOpen) clearPendingItems(false) else clearBasket(false)
}
