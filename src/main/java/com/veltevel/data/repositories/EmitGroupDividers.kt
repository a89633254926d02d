/*
 * Forwards every list from getProductsWithGroupDividersFlow, built from the master, parent and
 * leaf ids in that order, into the given collector; emitAll suspends until that flow completes.
 */
package com.veltevel.data.repositories

import com.veltevel.ui.ProductListItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private suspend fun ProductRepository.emitGroupDividers(
    collector: FlowCollector<List<ProductListItem>>,
    masterId: String,
    parentId: String,
    leafId: String,
) {
    collector.emitAll(
        getProductsWithGroupDividersFlow(
            masterId,
            parentId,
            leafId
        )
    )
}
