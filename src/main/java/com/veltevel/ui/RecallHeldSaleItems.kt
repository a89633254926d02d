/*
 * Replaces the whole basket with a recalled held sale's items.
 */
package com.veltevel.ui

internal fun ProductListViewModel.recallHeldSaleItems(items: List<BasketItem>) {
    _basketItems.value = items
}
