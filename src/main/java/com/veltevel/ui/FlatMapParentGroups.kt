package com.veltevel.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Lambda class for flatMapLatest operator */
private class FlatMapParentGroups(private val model: ProductListViewModel) : FlowHandler<Any?, Any?> {  // parentId?: String ->
    /**
     * Null parentId passes through to the repository unchanged. flatMapLatest drops the previous
     * groups flow when a new id arrives.
     */
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // The cast accepts null but throws for any non-String value.
        val parentId = value as String?
        collector.emitAll(model.repository.getParentProductGroupsFlow(parentId))
    }
}
