/*
 * Copies each emitted pending add quantity into the quantity display until cancelled.
 */
package com.veltevel

import com.veltevel.databinding.ViewBasketEmbeddedBinding

internal suspend fun MainActivity.pendingAddQuantityLoop(basketBinding: ViewBasketEmbeddedBinding) {
    viewModel.pendingAddQuantity.collect { qty ->
        basketBinding.qtyDisplay.text = "$qty"
    }
}
