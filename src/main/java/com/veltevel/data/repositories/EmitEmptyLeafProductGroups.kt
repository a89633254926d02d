/*
 * Sends one empty list of product groups to the receiving collector, suspending until it is taken.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<List<ProductGroup>>.emitEmptyLeafProductGroups() {
    emit(emptyList())
}
