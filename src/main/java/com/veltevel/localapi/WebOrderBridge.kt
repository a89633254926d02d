/*
 * Delivers validated web orders to live collectors through a shared flow, then persists each to
 * the online order inbox on a background coroutine and logs it; tryEmit alone skips persistence.
 */
package com.veltevel.localapi

import android.app.Application
import com.veltevel.FlintApplication
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.online.OnlineOrderInbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Transport + persistence point for validated web orders.
 */
internal object WebOrderBridge {

    /**
     * Used only when app isn't a FlintApplication; SupervisorJob keeps one failed job from
     * cancelling the others.
     */
    private val fallbackScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * No replay: late collectors miss past events; once 32 wait unconsumed, tryEmit returns false.
     */
    private val _events =
        MutableSharedFlow<WebOrderEvent>(
            extraBufferCapacity = 32
        )

    val events: SharedFlow<WebOrderEvent> =
        _events.asSharedFlow()

    /** Emits to current collectors only; nothing is persisted. */
    fun tryEmit(event: WebOrderEvent): Boolean =
        _events.tryEmit(event)

    /**
     * Emits the event, records it in [com.veltevel.data.online.OnlineOrderInbox] in the background
     * (failures are ignored) and logs it.
     */
    fun publishFromServer(app: Application, event: WebOrderEvent) {
        tryEmit(event)
        val scope = (app as? FlintApplication)?.applicationScope ?: fallbackScope
        // Runs after this method returns, so the log line below can precede the inbox write.
        scope.launch(Dispatchers.IO) {
            try {
                OnlineOrderInbox.recordIncoming(app, event)
            } catch (_: Exception) {
            }
        }
        ComponentLogger.log(
            app,
            ComponentLogger.Component.General,
            "LocalAPI: web order queued id=${event.localOrderId} ref=${event.externalRef} payOnDevice=${event.requestPaymentOnDevice}"
        )
    }
}
