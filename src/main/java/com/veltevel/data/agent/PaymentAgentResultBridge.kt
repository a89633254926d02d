/*
 * Broadcasts payment results to current collectors through one process-wide shared flow.
 */
package com.veltevel.data.agent

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object PaymentAgentResultBridge {
    /**
     * With no replay, collectors see only results emitted after subscribing, and eight results can
     * wait in the buffer.
     */
    private val _results = MutableSharedFlow<PaymentAgentResult>(replay = 0, extraBufferCapacity = 8)
    val results: SharedFlow<PaymentAgentResult> = _results.asSharedFlow()

    /**
     * Returns false when subscribers exist and the buffer is full, without suspending; that result
     * is not delivered.
     */
    fun emit(result: PaymentAgentResult): Boolean = _results.tryEmit(result)
}
