package com.veltevel.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Body of a flatMapLatest/transformLatest step lifted into a class: gets the downstream collector
 * and the upstream value, and emits into the collector.
 */
internal interface FlowHandler<T, R> : suspend (FlowCollector<R>, T) -> Unit
