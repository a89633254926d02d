package com.veltevel.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** Lambda class for flatMapLatest operator */
private class FlatMapEnrichedGroups(private val model: ProductListViewModel) : FlowHandler<Any?, Any?> {  // groups: List<*> ->
    /**
     * Enrichment runs off the caller's thread. A newer list cancels any unfinished enrichment.
     */
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        val groups = value as List<*>
        
        // flowOn only moves the upstream emit to IO; collection stays in the caller's context.
        collector.emitAll(flow { emit(model.enrichProductsWithGroupDividers(groups)) }.flowOn(Dispatchers.IO))
    }
}
