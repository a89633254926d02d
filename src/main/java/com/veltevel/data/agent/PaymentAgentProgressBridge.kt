/*
 * Acts as an in-app hot bus for progress updates with no replay, so collectors see only updates
 * emitted after they subscribe.
 */
package com.veltevel.data.agent

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** In-app bus for payment-agent progress updates. */
object PaymentAgentProgressBridge {
    private val _progress = MutableSharedFlow<PaymentAgentProgress>(extraBufferCapacity = 16)
    val progress: SharedFlow<PaymentAgentProgress> = _progress.asSharedFlow()

    /**
     * Never suspends; returns false and drops the update when a slow collector has filled the
     * 16-slot buffer.
     */
    fun emit(update: PaymentAgentProgress): Boolean = _progress.tryEmit(update)
}
