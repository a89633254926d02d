/*
 * Posted with a delay of timeoutMs. When it runs, it ends the wait with available=false through
 * awaitTerminalIdleFinish, which does nothing if an available status already finished it. The
 * result still carries sawProcessing and the elapsed time, so callers can tell a terminal that
 * stayed busy from one that never replied.
 */
package com.veltevel.data.castlepay

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class TimeoutRunnable(
    private val finished: AtomicBoolean,
    private val handler: Handler,
    private val timeoutRunnable: Ref.ObjectRef<Runnable>,
    private val pollRunnable: Ref.ObjectRef<Runnable>,
    private val registeredReceiver: Ref.ObjectRef<BroadcastReceiver>,
    private val startedAt: Long,
    private val sawAnyStatus: AtomicBoolean,
    private val app: Context,
    private val timeoutMs: Long,
    private val sawProcessing: AtomicBoolean,
    private val cont: CancellableContinuation<CastlePayServiceHelper.IdleWaitResult>,
) : Runnable {
    /**
     * Runs on the main looper, the same thread that delivers the receiver's broadcasts.
     */
    override fun run() {
        awaitTerminalIdleFinish(
            finished,
            handler,
            timeoutRunnable,
            pollRunnable,
            registeredReceiver,
            startedAt,
            sawAnyStatus,
            app,
            timeoutMs,
            sawProcessing,
            cont,
            available = false,
        )
    }

}
