package com.veltevel.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Lambda class for flatMapLatest operator */
private class FlatMapParentGroupsAgain(private val model: ProductListViewModel) : FlowHandler<Any?, Any?> {
    /**
     * Nullable parentId is forwarded as is; a newer id cancels the previous flow.
     */
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        val parentId = value as String?
        collector.emitAll(model.repository.getParentProductGroupsFlow(parentId))
    }
}
