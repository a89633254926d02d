package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestState
import io.renbeza.client.meta.logging.Logger2
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * Aborts [request] while holding [lock]. If the lock is not acquired within one second,
 * a warning is logged and the lock is then awaited without a timeout.
 */
internal class TryLockTask(
    private val lock: ReentrantLock,
    private val logger: Logger2?,
    private val request: ClientRequest,
    private val dispatcher: RequestDispatcher<*>,
    private val failure: FailureImpl?
) : () -> Boolean {

    override fun invoke(): Boolean {
        val d = logger
        val timeoutMs = 1000L
        System.currentTimeMillis()

        var acquired = false
        try {
            // Waits at most 1000 ms. An interrupt ends the wait early without failing this task.
            acquired = lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Falls through to the blocking lock below.
        }

        // Whether the wait timed out or was interrupted, the lock is still taken before the abort
        // check, so this call can block indefinitely.
        if (!acquired) {
            d?.log(5, IllegalStateException(), "__84bf43fd235228c36bb8c56e038b2d5e099f03645a240280564ff4d2e1270f01__%d__114e8b8e244b30c04b29030fb8186dafa2ff2c10a75d0b31efbca39ef1024955__", timeoutMs)
            // Timed out or interrupted: block until the lock is held.
            lock.lock()
        }

        try {
            val terminal = request.state.final
            val pending = request.id
            val pendingHead = dispatcher.requests.storage.requests
            val records = dispatcher.requests.storage.records
            // Aborting needs a failure, a non-terminal request, a record not in a final state, and
            // the key still pending.
            if (failure != null && !terminal &&
                records[pending]?.state?.final != true && pendingHead.containsKey(pending)
            ) {
                dispatcher.updateRecord(request, RequestState.ABORTED)
                dispatcher.log?.log(4, "Abort successful: %s -> (%d, %s)", request, failure.detailedCode, failure.message)
                dispatcher.dispatchCallback(request, 320, RetryAction<Any?>(request, dispatcher, failure))
                return true
            }
            failure?.let { dispatcher.log?.log(5, "Abort unsuccessful: %s -> (%d, %s)", request, it.detailedCode, it.message) }
            // Every other case completes the request instead and returns false.
            dispatcher.dispatchCallback(request, 320, CompleteAction<Any?>(dispatcher, request))
            return false
        } finally {
            // Released on every path, including when dispatchCallback throws.
            lock.unlock()
            System.currentTimeMillis()
        }
    }
}
