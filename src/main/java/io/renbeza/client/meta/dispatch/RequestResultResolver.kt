/*
 * Settles an incoming result for a request under a shared lock and returns a latch level with the
 * value to use. If the request is already final, the result is only logged and (0, null) is
 * returned. Otherwise a stored COMPLETED record decides the outcome: a stored failure wins, and a
 * stored value wins over the incoming one. With no such record, a null result means success. The
 * latch level then decides whether a ResultFollowUp is attached when the dispatcher's record is
 * updated.
 */
package io.renbeza.client.meta.dispatch

import android.util.Log
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.logging.Logger2
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

internal class RequestResultResolver(
    private val lock: ReentrantLock,
    private val log: Logger2?,
    private val request: ClientRequest,
    private val result: Any?,
    private val dispatcher: RequestDispatcher<*>,
    private val fallback: Any?,
    private val name: String,
    private val finalizer: ActivityTracker
) : () -> Pair<Int, Any?> {

    override fun invoke(): Pair<Int, Any?> {
        System.currentTimeMillis()
        // Waits up to 1000 ms for the lock; an interrupt counts as a timeout and leads to the
        // warning and the blocking lock below.
        val locked = try {
            lock.tryLock(1000L, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            false
        }
        // Starts at WARN and is lowered only on the already-final path.
        var level = Log.WARN
        if (!locked) {
            if (log != null && log.isLoggable(Log.WARN)) {
                val event = log.createEvent(IllegalStateException(), "__84bf43fd235228c36bb8c56e038b2d5e099f03645a240280564ff4d2e1270f01__%d__114e8b8e244b30c04b29030fb8186dafa2ff2c10a75d0b31efbca39ef1024955__", 1000L)
                if (event is LogEvent) {
                    log.log(log.tag, Log.WARN, event)
                } else if (event != null) {
                    log.log(log.tag, Log.WARN, event)
                }
            } // loggable
            // Blocks without a limit after the warning, so the lock is always held before the try
            // and the unlock in finally is balanced.
            lock.lock()
        } // not locked in time

        try {
            return when {
                request.state.final ->
                    run {
                        val failure = failureOf(result, true)
                        // A remote failure that does not need reporting is logged at DEBUG; any
                        // other result keeps WARN.
                        if (failure != null && !mustReport(failure) && failure.origin == Tier.REMOTE) {
                            level = Log.DEBUG
                        }
                        val dispatcherLog = dispatcher.log
                        if (dispatcherLog != null && dispatcherLog.isLoggable(level)) {
                            val event = dispatcherLog.createEvent("Request already final, ignoring result: '%s' -> %s: %s", name, request, result ?: fallback)
                            if (event is LogEvent) {
                                dispatcherLog.log(dispatcherLog.tag, level, event)
                            } else if (event != null) {
                                dispatcherLog.log(dispatcherLog.tag, level, event)
                            }
                        }
                        // Level 0 tells the caller that nothing was latched and no value applies.
                        Pair(0, null)
                    } // isFinal

                else -> {
                    // The stored record is read under the requests monitor, which is separate from
                    // the lock held here.
                    val stored = synchronized(dispatcher.requests.monitor) { dispatcher.requests.storage.records[request.id] }
                    val (finalState, finalResult, hasStoredPermFailure) = when {
                        // Only a COMPLETED stored record overrides the incoming result; any other
                        // stored state is treated like no record.
                        stored != null && stored.state == RequestState.COMPLETED -> {
                            when (val storedResult = stored.result) {
                                is FailureImpl -> {
                                    val dispatcherLog = dispatcher.log
                                    if (dispatcherLog != null && dispatcherLog.isLoggable(Log.DEBUG)) {
                                        val (same, cause) = when {
                                            // Same means the incoming result maps to the stored
                                            // failure. Otherwise the logged cause is the incoming
                                            // throwable, or the stored failure as an exception for
                                            // chunked requests.
                                            storedResult == failureOf(result) -> Pair(true, null)
                                            result is Throwable -> Pair(false, result)
                                            request.chunked -> Pair(false, storedResult.asFailureException())
                                            else -> Pair(false, null)
                                        }
                                        val event = if (same) {
                                            dispatcherLog.createEvent("Request already failed: '%s' -> %s: %s", name, request, storedResult)
                                        } else {
                                            dispatcherLog.createEvent(cause, "Request already failed, ignoring failure: '%s' -> %s: %s -> %s", name, request, result, storedResult)
                                        }
                                        if (event is LogEvent) {
                                            dispatcherLog.log(dispatcherLog.tag, Log.DEBUG, event)
                                        } else if (event != null) {
                                            dispatcherLog.log(dispatcherLog.tag, Log.DEBUG, event)
                                        }
                                    }
                                    // The third value is request.chunked, so a chunked request
                                    // with a stored failure turns off shouldLatch and gets level
                                    // 0.
                                    Triple(RequestState.FAILED, storedResult, request.chunked)
                                }
                                else -> {
                                    // A null stored value falls back to fallback.
                                    val completed = storedResult ?: fallback
                                    val dispatcherLog = dispatcher.log
                                    // Logged only when a non-null incoming result is being
                                    // discarded.
                                    if (dispatcherLog != null && result != null && dispatcherLog.isLoggable(Log.DEBUG)) {
                                        val event = dispatcherLog.createEvent(throwableOf(result), "Request already completed, ignoring failure: '%s' -> %s: %s -> %s", name, request, result, completed)
                                        if (event is LogEvent) {
                                            dispatcherLog.log(dispatcherLog.tag, Log.DEBUG, event)
                                        } else if (event != null) {
                                            dispatcherLog.log(dispatcherLog.tag, Log.DEBUG, event)
                                        }
                                    }
                                    Triple(RequestState.SUCCEEDED, completed, false)
                                }
                            }
                        }
                        else -> {
                            // With no completed record, a null result is success and anything else
                            // is failure. The value is fallback when it is set, otherwise result;
                            // e.g. an error result with a null fallback gives (FAILED, error).
                            Triple(if (result == null) RequestState.SUCCEEDED else RequestState.FAILED, fallback ?: result, false)
                        }
                    }

                    // A missing deadline counts as 0, which rules out level 3.
                    val resumedDeadline = request.options.resumedDeadline ?: 0L
                    val shouldLatch = !hasStoredPermFailure
                    val levelToTryLatch = if (shouldLatch) {
                        // Only name "B" can reach level 2 or 3; any other name gets 1 whenever
                        // latching is allowed.
                        when (name) {
                            "B" -> when {
                                // Checked in order: settled info gives 2, a non-resumed client
                                // manager gives 1, a matching request gives 2, no subscribed time
                                // gives 1, a non-zero deadline gives 3, else 2. E.g. resumed, no
                                // match, subscribed, deadline 5000 gives 3.
                                request.info.isSettled() -> 2
                                !dispatcher.client.clientManager.resumed -> 1
                                dispatcher.requests.filterRequests(RequestFilter(request)).firstOrNull() != null -> 2
                                request.subscribedTime() == null -> 1
                                resumedDeadline != 0L -> 3
                                else -> 2
                            }
                            else -> 1
                        }
                    } else {
                        0
                    }

                    // Only level 3 creates a ResultFollowUp. It gets the resolved value as
                    // result and the raw incoming result as finalResult.
                    val delayed = if (levelToTryLatch >= 3) {
                        ResultFollowUp(
                                request = request,
                                engine = dispatcher,
                                value = finalResult,
                                fallback = fallback,
                                outcome = result,
                                finalizer = finalizer
                        )
                    } else {
                        null
                    }
                    if (finalState.final) {
                        dispatcher.updateRecord(request, finalState, delayed, resumedDeadline)
                    } else {
                        dispatcher.updateRecord(request, finalState, callback = delayed, deadline = resumedDeadline)
                    }
                    // The caller gets the level and the resolved value, e.g. (3, storedValue) when
                    // a follow-up was attached.
                    Pair(levelToTryLatch, finalResult)
                } // else ...

            } // when
        } // try
        finally {
            // Unlocks even when the body throws, balancing the tryLock or lock above.
            lock.unlock()
            System.currentTimeMillis()
        } // finally
    }

} // RequestResultResolver
