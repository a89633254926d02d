package com.veltevel.data.repositories

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private suspend fun <T> ProductRepository.emitGroupDividers(
    collector: FlowCollector<T>,
    masterId: String,
    parentId: String,
    leafId: String,
) {
    // Suspends until the divider flow completes, forwarding every item to collector in order.
    collector.emitAll(
        groupDividerProducts(
            masterId,
            parentId,
            leafId
        )
    )
}
