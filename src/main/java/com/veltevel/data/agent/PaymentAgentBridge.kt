/*
 * Holds four shared flows that pass capture, cancel, offer and return-to-idle requests from
 * emitters to whatever collects them. Each emit call uses tryEmit, so callers never suspend and
 * get a Boolean telling them whether the value was accepted.
 */
package com.veltevel.data.agent

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * In-memory bridge that hands payment agent requests to their listeners.
 */
object PaymentAgentBridge {

    /**
     * There is no replay, so a value emitted while nobody collects is lost. The extra buffer of 8
     * lets tryEmit succeed while slow collectors lag behind. Once the buffer is full, tryEmit
     * returns false.
     */
    private val _capture = MutableSharedFlow<PaymentAgentSession>(extraBufferCapacity = 8)
    val captureRequests: SharedFlow<PaymentAgentSession> = _capture.asSharedFlow()

    /** Cancel requests, keyed by transaction UUID. */
    private val _cancel = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val cancelRequests: SharedFlow<String> = _cancel.asSharedFlow()

    private val _offer = MutableSharedFlow<PaymentAgentSession>(extraBufferCapacity = 8)
    val offerRequests: SharedFlow<PaymentAgentSession> = _offer.asSharedFlow()

    private val _returnToIdle = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val returnToIdleRequests: SharedFlow<Unit> = _returnToIdle.asSharedFlow()

    /**
     * This has no declared type but still returns tryEmit's Boolean, as emitReturnToIdle does.
     */
    fun emitCapture(session: PaymentAgentSession) = _capture.tryEmit(session)

    fun emitCancel(transUuid: String): Boolean = _cancel.tryEmit(transUuid)

    fun emitOffer(session: PaymentAgentSession): Boolean = _offer.tryEmit(session)

    fun emitReturnToIdle() = _returnToIdle.tryEmit(Unit)
}
