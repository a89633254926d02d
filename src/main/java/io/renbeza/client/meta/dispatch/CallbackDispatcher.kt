/*
 * Runs client callbacks on Android handler threads and keeps per-thread state in ThreadLocals: the
 * current handler, a packed callback key and a pending failure. schedule posts work to a handler;
 * the posted block records the handler and key for that thread, then hands off to postBlock.
 * dispatch either runs a callback inline or posts it through postDelayed, writes a CallbackRecord,
 * and rethrows any stored failure through raiseSuppressed. reportFailure only stores a failure;
 * the enclosing dispatch on the same thread picks it up with takePendingFailure in its finally
 * block and throws it.
 */
package io.renbeza.client.meta.dispatch

import android.os.Handler
import android.os.Looper
import io.renbeza.client.Entity
import io.renbeza.client.FailureException
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.isDisposed
import io.renbeza.client.meta.util.postDelayed
import io.renbeza.client.meta.util.postSafely
import io.renbeza.client.meta.util.formatDefault

/**
 * Dispatches callbacks on handler threads and keeps track of the current handler, callback and pending failure per thread.
 */
internal object CallbackDispatcher {

    /**
     * Set at the start of each block that schedule posts and never cleared here, so it keeps the
     * last handler that ran on this thread.
     */
    private val handlerLocal = ThreadLocal<Handler>()
    /**
     * Written only by rememberCallbackKey; read back through currentCallbackId and
     * unpackCallbackKey.
     */
    private val callbackKey = ThreadLocal<Long>()

    /**
     * Returned by takePendingFailure when nothing is stored, so callers can read first without a
     * null check; a null first means no failure.
     */
    private val NO_FAILURE: Pair<Throwable?, Boolean> = null to false
    /**
     * The Boolean is true when reportFailure stored the failure and false when dispatch caught it
     * from the callback; raiseSuppressed uses it to decide whether to log before throwing.
     */
    private val pendingFailure = ThreadLocal<Pair<Throwable?, Boolean>>()

    val currentClient get() = ClientRegistry.currentClient
    /**
     * Null unless the logger accepts level 3 or a binding integrator environment exists, so every
     * currentLogger?.log call is skipped in that case.
     */
    val currentLogger: Logger2? get() = currentClient?.logger?.takeIf { it.isLoggable(3) || integratorEnvironment != null }

    val integratorEnvironment: IntegratorEnvironment? get() = currentClient?.options?.integrator?.environment?.takeIf { it.binding }

    /**
     * toInt keeps only the low 32 bits, so this yields the callback id without the mask.
     */
    val currentCallbackId: Int? get() = callbackKey.get()?.toInt()

    val currentHandler: Handler? inline get() = handlerLocal.get()

    /**
     * False when there is no current client or no client manager.
     */
    fun isClientResumed(): Boolean = currentClient?.clientManager?.resumed ?: false

    // The key holds the mask in the high 32 bits and the callback id in the low 32 bits.
    fun rememberCallbackKey(callbackId: Int?, mask: Int?): Int? = callbackId.also {
        // Returns callbackId unchanged either way; if either argument is null, the previous key
        // stays in place. Example: mask 1 and id 5 give 0x1_00000005.
        if (callbackId != null && mask != null) {
            callbackKey.set((mask.toLong() shl 32) or callbackId.toLong())
        }
    }

    /**
     * Yields the pair (callback id, mask); for key 0x1_00000005 that is (5, 1).
     */
    fun unpackCallbackKey(): Pair<Int, Int>? = callbackKey.get()?.let { it.toInt() to (it shr 32).toInt() }

    /**
     * Reads and clears in one step, so a stored failure is handed out once only.
     */
    fun takePendingFailure() = pendingFailure.get()?.apply {
        pendingFailure.remove()
    } ?: NO_FAILURE

    /**
     * A pair with a null throwable clears the slot instead of being stored, so a stored value
     * always carries a throwable.
     */
    fun setPendingFailure(exception: Pair<Throwable?, Boolean>) {
        if (exception.first == null) {
            pendingFailure.remove()
        } else {
            pendingFailure.set(exception)
        }
    }

    /**
     * A MonitoredHandler answers by whether it has started. Any other handler must own the
     * calling thread's looper. For a null handler this is true only on a thread without a looper.
     */
    val Handler?.dispatching: Boolean get() = (this as? MonitoredHandler)?.isStarted() ?: (this?.looper == Looper.myLooper())

    /**
     * Start time and the stats flag are captured on the calling thread; the rest runs later on
     * this handler's thread. With ifDisposed true, which is the default, the block runs even for a
     * disposed request.
     */
    fun Handler.schedule(callbackId: Int, request: ClientRequest? = null, mask: Int = 0, ifDisposed: Boolean = true, dispatch: () -> Unit) {
        val threadHandler = this as? MonitoredHandler
        val statsEnabled = threadHandler != null && threadHandler.isStatsEnabled()
        val posted = System.currentTimeMillis()
        val callbackIdName = CallbackIdRules.nameOf(callbackId, true)
        postSafely {
            handlerLocal.set(this@schedule)
            rememberCallbackKey(callbackId, mask)
            // Computed even when the block runs anyway, so the stats record still shows it.
            val disposed = request.isDisposed(false)
            if (!disposed || ifDisposed) {
                postBlock(false, threadHandler, callbackId, request, dispatch)
            } else {
                currentLogger?.log(5, "Cannot dispatch, disposed: %s ~ %s", callbackIdName, request)
            }
            if (statsEnabled) {
                threadHandler?.execStats?.record(CallbackRecord(callbackId, posted, "exec", isClientResumed(), false, disposed, null))
            }
        }
    }

    /** Runs the callback right away when already dispatching on this handler and returns null, else returns the handler. */
    fun Handler?.runIfDispatching(callbackId: Int? = null, request: ClientRequest? = null, ifDisposed: Boolean = true, callback: () -> Unit): Handler? {
        // Both conditions must hold. Otherwise the handler is returned unchanged for the caller to
        // use.
        if (this == currentHandler && dispatching) {
            if (!request.isDisposed(false) || ifDisposed) {
                if (callbackId != null) {
                    val threadHandler = this as? MonitoredHandler
                    // Posting uses the id "callbackId" or "callbackId-requestCode", so callback 7
                    // with request code 3 gives "7-3".
                    if (threadHandler == null || threadHandler.threadNaming) {
                        val threadId = if (request == null) callbackId.toString() else "$callbackId-${request.requestCode}"
                        val threadName = threadHandler?.name ?: "client-thread"
                        postDelayed(threadId, "" + threadName) { callback() }
                    } else {
                        callback()
                    }
                } else {
                    callback()
                }
            }
            // Null means this handler took the call, even when a disposed request made it skip the
            // callback.
            return null
        }
        return this
    }

    /** Executes a callback on the appropriate handler. */
    inline fun <T : Any> T?.dispatch(callbackId: Int? = null, mask: Int? = null, crossinline callback: (T) -> Unit): T? {
        val value = this ?: return null
        // With no explicit id, the thread's current id is reused and stored again with the given
        // mask; with neither, dispatch throws IllegalStateException.
        val callbackId = callbackId ?: rememberCallbackKey(currentCallbackId, mask) ?: throw IllegalStateException("!callback", null).withAppSwitchTraceOf(ClientRegistry.currentClient)
        val callbackIdName = CallbackIdRules.nameOf(callbackId, true)
        val handler = currentHandler
        val dispatching = handler.dispatching
        // Marks a call made while the handler is not dispatching; it is recorded in the
        // CallbackRecord and adds "!" to the posted thread name.
        val isUnexpected = !dispatching
        val exposed = handler as? MonitoredHandler
        val request = value as? ClientRequest
        // This runs inline only on a MonitoredHandler with thread naming turned off. Every
        // other case is posted under a thread id of the form "callbackId" or
        // "callbackId-requestCode".
        if (exposed != null && !exposed.threadNaming) {
            val disposed = value.isDisposed(false)
            // Callback 110 is still dispatched for disposed requests.
            if (disposed && callbackId != 110) {
                currentLogger?.apply {
                    if (isLoggable(5)) {
                        val objectName = value.toString()
                        val objectId = request?.id ?: objectName
                        toLogMessage(IllegalStateException("!dispatch: $callbackIdName ~ $objectId", null).withAppSwitchTraceOf(currentClient), "Cannot dispatch, disposed: %s ~ %s", callbackIdName, objectName)?.let { log(tag, 5, it) }
                    }
                }
            } else {
                // The id stays in pendingChunks only while the callback runs; the finally block
                // removes it.
                request?.pendingChunks?.add(callbackId)
                val started = System.currentTimeMillis()
                try {
                    callback(value)
                } catch (e: Throwable) {
                    // Stored with false so that raiseSuppressed rethrows it without the
                    // suppression log line.
                    setPendingFailure(e to false)
                } finally {
                    // This also collects a failure that the callback stored through reportFailure,
                    // flagged true.
                    val raise = takePendingFailure()
                    val callbackRecord = CallbackRecord(
                        callbackId,
                        started,
                        "exec",
                        isClientResumed(),
                        isUnexpected,
                        disposed,
                        raise.first
                    )
                    if (request != null) {
                        QueueHelper.enqueue(request, callbackRecord)
                        request.pendingChunks.remove(callbackId)
                    }
                    exposed?.execStats?.record(callbackRecord)

                    // Throws only after the record is enqueued and stats are kept, so failing
                    // callbacks are still recorded.
                    raiseSuppressed(callbackId, raise.first, raise.second)
                }
            }
        } else {
            val threadId = if (request != null) {
                val requestCode = request.requestCode
                "$callbackId-$requestCode"
            } else {
                callbackId.toString()
            }
            val threadName = exposed?.name ?: "client-thread"
            // The disposed check runs when the posted block runs, not now, and this call returns
            // before the callback has run.
            postDelayed(threadId, threadName + (if (isUnexpected) "!" else "")) {
                val disposed = value.isDisposed(false)
                if (disposed && callbackId != 110) {
                    currentLogger?.log(5, "Cannot dispatch, disposed: %s ~ %s", callbackIdName, value)
                } else {
                    request?.pendingChunks?.add(callbackId)
                    val started = System.currentTimeMillis()
                    try {
                        callback(value)
                    } catch (e: Throwable) {
                        setPendingFailure(e to false)
                    } finally {
                        val raise = takePendingFailure()
                        val callbackRecord = CallbackRecord(
                            callbackId,
                            started,
                            "exec",
                            isClientResumed(),
                            isUnexpected,
                            disposed,
                            raise.first
                        )
                        if (request != null) {
                            QueueHelper.enqueue(request, callbackRecord)
                            request.pendingChunks.remove(callbackId)
                        }
                        exposed?.execStats?.record(callbackRecord)

                        raiseSuppressed(callbackId, raise.first, raise.second)
                    }
                }
            }
        }

        // The receiver comes back on both paths; on the posted path the callback may still be
        // pending.
        return value
    }

    /** Dispatches the callback and returns the suppressed failure, if any. */
    inline fun <T : Any> T?.dispatchCatching(callbackId: Int? = null, crossinline callback: (T) -> Unit): Throwable? = try {
        // Only throws that reach this frame are caught: the inline path's rethrow is, but a
        // failure in a posted block surfaces later on its own frame.
        dispatch(callbackId, null, callback)
        null
    } catch (e: Throwable) {
        currentLogger?.log(6, e, "Suppressed %s callback exception: %s -> %s", Entity.POS, CallbackIdRules.nameOf(callbackId), this)
        e
    }

    inline fun <T : Any> T?.dispatchSafe(callbackId: Int? = null, safe: Boolean, crossinline callback: (T) -> Unit) {
        // With safe true, failures are logged at level 6 and swallowed; otherwise they propagate
        // to the caller.
        if (safe) {
            dispatchCatching(callbackId, callback)
        } else {
            dispatch(callbackId, null, callback)
        }
    }

    /**
     * Does nothing for a null throwable; otherwise it logs at level 5 only when suppressed is
     * true, then throws.
     */
    fun raiseSuppressed(callbackId: Int, throwable: Throwable? = null, suppressed: Boolean = true) {
        if (throwable != null) {
            currentLogger?.apply {
                if (suppressed && isLoggable(5)) {
                    toLogMessage("Raising suppressed dispatch exception: %s -> %s", callbackId, throwable)?.let { log(tag, 5, it) }
                }
            }

            throw throwable
        }
    }

    fun reportFailure(caller: Any?, reason: Any?, ctor: Boolean, detailedCode: Int? = null) {
        // A constructor failure with no current callback id is reported as id -1; a dispatch
        // failure keeps null.
        val callbackId = currentCallbackId ?: if (ctor) -1 else null
        val kind = if (ctor) "constructor" else "dispatch"
        val failure: RuntimeException = try {
            // Exceptions of these two types are reused as they are; any other reason is wrapped by
            // createException using the throwable's message or else reason.toString(), under
            // KotlinEnvironment when no binding environment exists.
            if (reason is FailureException || reason is RenbezaException) {
                reason as RuntimeException
            } else {
                createException(integratorEnvironment ?: IntegratorEnvironment.KotlinEnvironment(), callbackId, (reason as? Throwable)?.message ?: reason.toString(), detailedCode, reason as? Throwable)
            }.also {
                currentLogger?.log(5, "Suppressed %s exception: %s -> %s: %s", kind, caller, callbackId, it)
            }
        } catch (e: Throwable) {
            createException(integratorEnvironment ?: IntegratorEnvironment.KotlinEnvironment(), callbackId, e.message ?: e.toString(), detailedCode, e).also {
                currentLogger?.log(6, e, "Could not suppress %s exception: %s -> %s: %s", kind, caller, callbackId, it)
            }
        }

        // Nothing is thrown here; the next takePendingFailure on this thread, in dispatch's
        // finally, raises it. A second call before that overwrites the first.
        setPendingFailure(failure to true)
    }

    /**
     * Follows dispatch's rule: inline only for a MonitoredHandler with thread naming off,
     * otherwise posted with "!" added when unexpected; schedule always passes false.
     */
    fun postBlock(unexpected: Boolean, handler: MonitoredHandler?, callbackId: Int, request: ClientRequest?, block: () -> Unit) {
        if (handler != null && !handler.threadNaming) {
            block()
        } else {
            val threadId = if (request == null) {
                callbackId.toString()
            } else {
                "$callbackId-${request.requestCode}"
            }
            val threadName = handler?.name ?: "client-thread"
            postDelayed(threadId, threadName + (if (unexpected) "!" else "")) { block() }
        }
    }

    /**
     * Reads the pending failure without clearing it and sets alert whenever one is waiting.
     */
    override fun toString(): String {
        val first = pendingFailure.get()?.first
        return formatDefault(this, currentHandler, currentCallbackId, first, alert = first != null)
    }
}
