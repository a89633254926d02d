/*
 * Forwards each emitted count into the view model's _productCount state, replacing the previous
 * value.
 */
package com.veltevel.ui

import kotlinx.coroutines.flow.FlowCollector

private class ProductCountCollector(
    private val viewModel: ProductListViewModel
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel._productCount.value = value
    }
}
