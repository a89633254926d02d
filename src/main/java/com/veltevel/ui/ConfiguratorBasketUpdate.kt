/*
 * Builds a callback that replaces one basket entry and republishes the basket.
 */
package com.veltevel.ui

internal fun ProductListViewModel.configuratorBasketUpdate(basket: MutableList<BasketItem>, displayIndex: Int): (BasketItem) -> Unit = { updated ->
    basket[displayIndex] = updated
    _basketItems.value = basket
}
