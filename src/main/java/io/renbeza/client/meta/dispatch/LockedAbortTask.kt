/*
 * Performs the same abort decision as the plain abort task, but only while holding a
 * ReentrantLock. It first waits up to 1000 ms for the lock. If that fails, it logs a warning with
 * a stack trace and then blocks until the lock is free. It builds the code-800 outcome, logs the
 * abort, and either completes the request itself or delegates to dispatcher.abort. The lock is
 * released in a finally block.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.ProcessingAction
import io.renbeza.client.RequestState
import io.renbeza.client.meta.logging.Logger2
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

internal class LockedAbortTask(
    val lock: ReentrantLock,
    val logger: Logger2?,
    val result: ClientRequest,
    val detailCode: Int,
    val text: String,
    val dispatcher: RequestDispatcher<*>,
    val coerced: Boolean
) : () -> Any? {
    override fun invoke(): Any? {
        System.currentTimeMillis()
        var locked = false
        try {
            // An InterruptedException leaves locked false, so an interruption while waiting is
            // handled the same way as a timeout.
            locked = lock.tryLock(1000L, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Falls back to the blocking lock below.
        }
        // After this block the lock is held on both paths, which is what keeps the unlock in the
        // finally below balanced.
        if (!locked) {
            if (logger != null && logger.isLoggable(5)) {
                // The IllegalStateException is created only to attach a stack trace, and 1000L
                // fills the %d in the message.
                val event = logger.toLogMessage(
                    IllegalStateException(),
                    "__84bf43fd235228c36bb8c56e038b2d5e099f03645a240280564ff4d2e1270f01__%d__114e8b8e244b30c04b29030fb8186dafa2ff2c10a75d0b31efbca39ef1024955__",
                    1000L
                )
                event?.let { logger.log(logger.tag, 5, it) }
            }
            // Force-acquire as a last resort.
            lock.lock()
        }
        try {
            val o1 = ResponseOutcome(
                detailedCode = detailCode,
                message = text,
                requestId = result.requestId,
                code = 800
            )
            dispatcher.log?.let { logger ->
                val reason = if (coerced) "coerced for" else "requested by"
                if (logger.isLoggable(4)) {
                    val event = logger.toLogMessage(
                        "Abort %s client for %srequest: %s -> (%d, %s)",
                        reason,
                        result,
                        if (result.submitted != null) "submitted " else "",
                        o1.detailedCode,
                        o1.message
                    )
                    event?.let { logger.log(logger.tag, 4, it) }
                }
            }
            var handled = false
            // CREATED always completes here; other states apart from PROCESSING return (false, o1)
            // without completing anything.
            when (result.state) {
                RequestState.CREATED -> {
                    handled = true
                }
                RequestState.PROCESSING -> {
                    // The early return to dispatcher.abort still goes through the finally block,
                    // so the lock is released on every path out of the try.
                    if (result.action !is ProcessingAction && result.readOnly) {
                        handled = true
                    } else return (dispatcher.abort(result, detailCode, text, coerced).first to o1)
                }
                else -> {
                }
            }
            return handled.also { if (it) dispatcher.complete(result, null, o1) } to o1
        } finally {
            lock.unlock()
            System.currentTimeMillis()
        }
    }
}
