/*
 * Bridges a callback-driven request to a suspended coroutine. init must run first: it binds the
 * continuation and registers a cancellation handler that aborts the recorded request. onRequest
 * then records the request, and onSuccess or onFailure resume the continuation with a result or an
 * exception. onSuccess, onFailure and the cancellation handler all call reset, so the continuation
 * and request are cleared afterwards. callAwaitingCallbackMethod runs extra work in the
 * continuation's context and routes its outcome to a ResponseCallback.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.chunk
import io.renbeza.client.outcomeOf
import io.renbeza.client.AbortException
import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Outcome
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.Tier
import io.renbeza.client.meta.logging.Logger2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resumeWithException

/**
 * [Action] adapter for suspend request
 */
open class SuspendAction<R>() : Action<R>, RequestHandler {

    internal var log: Logger2? = null
    /**
     * Null until init runs; alive reads its isActive state.
     */
    internal var continuation: CancellableContinuation<in R>? = null
    internal var request: Request? = null

    /**
     * Passes the current request's requestCode, or null when no request has been recorded yet.
     */
    fun stringify(name: String, payload: String? = null): String {
        return invokeWithPayload(name, request?.requestCode, payload)
    }

    fun fail(callback: Action.Callback<*>, request: Request, code: Int, reason: Any?, origin: Tier = Tier.REMOTE): Boolean {
        return (callback as ResponseCallback<*>).fail(request, code, null, reason, origin)
    }

    fun fail(callback: Action.Callback<*>, request: Request, failure: Failure): Boolean {
        return (callback as ResponseCallback<*>).failWith(request, failure)
    }

    /**
     * Clears the continuation and the request
     */
    open fun reset() {
        continuation = null
        request = null
    }

    /**
     * Runs block in a new coroutine on the continuation's context. A failure goes to failWith, and
     * a null result with a chunkable source is read as a chunk. Any other result is delivered
     * through invoke. When the scope is not alive, it fails locally with code 330 instead.
     */
    @Suppress("UNCHECKED_CAST")
    internal inline fun <reified T> callAwaitingCallbackMethod(request: Request, chunkable: Any? = null, callback: Action.Callback<T>, noinline block: suspend () -> T) {
        callback as ResponseCallback<T>
        if (alive) {
            // runs the block in the scope of the awaiting continuation
            continuation?.context?.let { context ->
                CoroutineScope(context).launch {
                    val outcome: Outcome<*> = try {
                        outcomeOf(T::class.java, block(), null)
                    } catch (e: Throwable) {
                        // Exceptions thrown by block become a failed Outcome rather than escaping
                        // the launched coroutine.
                        OutcomeFactory.outcomeOf(T::class.java, throwable = e)
                    }
                    if (outcome.failure != null) {
                        callback.failWith(request, outcome.failure)
                    } else if (outcome.result == null && chunkable != null) {
                        val chunk = chunk(chunkable)
                        // A missing or last chunk aborts with -5 instead of being processed.
                        if (chunk == null || chunk.last) {
                            callback.abort(request, -5, "no more chunks")
                        } else {
                            callback.processChunk(chunk)
                        }
                    } else {
                        callback.invoke(request, outcome.result as T)
                    }
                }
            }
        } else {
            callback.fail(request, 330, reason = "scope not alive", origin = Tier.LOCAL)
        }
    }

    /**
     * False when no continuation has been bound.
     */
    internal val alive: Boolean get() {
        return continuation?.isActive ?: false
    }

    internal fun init(dispatcher: RequestDispatcher<*>, continuation: CancellableContinuation<in R>): SuspendAction<R> {
        this.log = dispatcher.log
        this.continuation = continuation
        continuation.invokeOnCancellation { cause ->
            val request = this.request as ClientRequest?
            log?.log(5, cause, "Client cancelled job: %s -> %s: %s", request ?: "no request", continuation, this)
            val reason = "pos app cancelled: $continuation - $this"
            // Picks the abort code. It is -3 for cancellation without a cause. An AbortException
            // supplies its own code, reason and onAbort. Any other cause gives -2 with the
            // exception message.
            val (code, _reason, onAbort) = if (cause == null) {
                Triple(-3, null, null)
            } else if (cause is AbortException) {
                Triple(cause.detailedCode, cause.reason, cause.onAbort)
            } else {
                Triple(-2, cause.message, null)
            }
            if (request != null) {
                // Without a reason from the cause, it builds e.g. "-3 - pos app cancelled: ...".
                val reason2 = _reason ?: "$code - $reason"
                val aborted = request.attemptAbort(code, reason2, false, onAbort)
                reset()
                // The cancellation text is logged only when the request could not be aborted.
                if (!aborted) {
                    dispatcher.log.log(4, "%s", reason)
                }
            } else {
                // Cancelled before onRequest, so there is no request to abort.
                log?.log(5, "Pos app cancelled job before request available, ignoring: %d - %s: %s", code, _reason, this)
                reset()
                dispatcher.log.log(4, "%s", reason)
            }
        }
        return this
    }

    internal fun onFailure(request: Request, failure: Failure) {
        try {
            with(failure) {
                val exception = asFailureException(request)
                // A live continuation receives the exception and the function returns; otherwise
                // the exception is thrown to the caller. The finally block resets in both cases.
                if (alive) {
                    continuation?.let {
                        it.resumeWithException(exception)
                        return
                    }
                }
                throw exception
            }
        } finally {
            reset()
        }
    }

    final override fun onRequest(request: Request) {
        this.request = request
    }

    override fun onSuccess(request: Request, result: R) {
        if (alive) {
            // This handler runs if the continuation is cancelled before the result is delivered;
            // it logs and resets.
            continuation?.resume(result) { cause ->
                val reasonText = "Client cancelled before result available: %s -> %s: %s"
                log?.log(5, cause, reasonText, request, result, this)
                reset()
            }
        }
        // Runs whether or not the scope is alive, so a result arriving after cancellation is
        // dropped.
        reset()
    }

}
