package com.veltevel.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Maps the selected three group levels to one products-with-dividers flow.
 */
private class FlatMapGroupDividers(private val model: ProductListViewModel) : FlowHandler<Any?, Any?> {  // ids: Triple<String, String, String> ->
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // Unchecked cast: any of the three levels may be null, and the element types are not
        // verified.
        val (level1Id, level2Id, level3Id) = value as Triple<String?, String?, String?>
        
        collector.emitAll(model.repository.getProductsWithGroupDividersFlow(level1Id, level2Id, level3Id))
    }
}
