/*
 * Builds a callback that replaces one pending entry and republishes the pending list.
 */
package com.veltevel.ui

internal fun ProductListViewModel.configuratorPendingUpdate(pending: MutableList<BasketItem>, pendingIndex: Int): (BasketItem) -> Unit = { updated ->
    pending[pendingIndex] = updated
    _pendingItems.value = pending
}
