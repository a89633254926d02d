package com.veltevel.data.repositories

import com.veltevel.ui.ProductListItem
import kotlinx.coroutines.flow.FlowCollector

class ProductsWithGroupDividersCollector(
    private val repository: ProductRepository,
    private val masterId: String,
    private val parentId: String,
    private val leafId: String
) {

    // Loads the grouped product list once and hands it to the flow's collector.
    suspend fun emitTo(collector: FlowCollector<List<ProductListItem>>) {
        // Each call queries the repository again and emits exactly one list, which may be empty.
        val result = repository.getProductsWithGroupDividers(masterId, parentId, leafId)
        collector.emit(result)
    }
}
