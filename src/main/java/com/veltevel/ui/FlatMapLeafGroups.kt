package com.veltevel.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Lambda class for flatMapLatest operator */
private class FlatMapLeafGroups(private val model: ProductListViewModel) : FlowHandler<Any?, Any?> {  // leafParentId?: String ->
    /**
     * Null parentId passes through to the repository; each new id replaces the previous leaf flow.
     */
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // The cast accepts null but throws for any non-String value.
        val parentId = value as String?
        collector.emitAll(model.repository.getLeafProductGroupsFlow(parentId))
    }
}
