/*
 * Emits a single empty product group list into the collector, so collectors receive a value, not
 * silence.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<List<ProductGroup>>.emitEmptyParentProductGroups() {
    emit(emptyList())
}
