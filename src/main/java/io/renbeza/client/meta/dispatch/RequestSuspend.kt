package io.renbeza.client.meta.dispatch

import io.renbeza.client.chunk
import io.renbeza.client.outcomeOf
import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.Tier
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.transaction.RequestHandlerOnTransactionRequestOptions
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Sends the given suspending action via the config manager's dispatcher, suspends and awaits a result.
 */
public suspend fun <A, R> ConfigManager.sendConfigRequest(
    requestCode: Long?,
    action: A,
    options: RequestHandlerOnRequestOptions? = null,
): R where A : SuspendAction<R>, A : ConfigAction<R> =
    cast(this).sendAndAwait(action, requestCode, options)

/**
 * Sends the given suspending action via the transaction manager's dispatcher, suspends and awaits a result.
 */
public suspend fun <A, R> TransactionManager.sendTransactionRequest(
    requestCode: Long?,
    action: A,
    options: RequestHandlerOnTransactionRequestOptions? = null,
): R where A : SuspendAction<R>, A : TransactionAction<R> =
    cast(this).sendAndAwait(action, requestCode, options)

/**
 * Sends the given action to this dispatcher, suspends and awaits a result.
 */
internal suspend fun <A, R> RequestDispatcher<A>.sendRequest(
    action: SuspendAction<R>,
    requestCode: Long? = null,
    options: RequestHandlerOnRequestOptions?,
): R where A : Action<*> = sendAndAwait(action, requestCode, options)

/**
 * Submits the given [block] to this [SuspendAction]'s scope and invokes the [callback] when
 * completed or failed.
 */
@Suppress("UNCHECKED_CAST")
internal inline fun <reified T : Any> Request.deliverSuspendResult(
    callback: Action.Callback<T>,
    noinline block: suspend () -> T?,
) {
    val suspendAction = action as SuspendAction<*>
    val responseCallback = callback as ResponseCallback<T>
    // A dead scope fails locally with 330 instead of launching work.
    if (!suspendAction.alive) {
        responseCallback.fail(this, 330, reason = "scope not alive", origin = Tier.LOCAL)
        return
    }

    // nothing is launched when the action has no continuation to take its context from
    suspendAction.continuation?.context?.let { CoroutineScope(it) }?.launch {
        // Any Throwable from block becomes a failure outcome, so the callback is still answered
        // once launched.
        val eOutcome = try {
            outcomeOf(T::class.java, block.invoke(), null)
        } catch (e: Throwable) {
            OutcomeFactory.outcomeOf(T::class.java, throwable = e)
        }
        val fallbackValue: Any? = null
        when {
            eOutcome.failure != null -> responseCallback.failWith(this@deliverSuspendResult, eOutcome.failure!!)
            eOutcome.result == null && fallbackValue != null ->
                chunk(fallbackValue).let {
                    if (it != null && !it.last)
                        responseCallback.processChunk(it)
                    else
                        responseCallback.abort(this@deliverSuspendResult, -5, "no more chunks")
                }
            else -> responseCallback.invoke(this@deliverSuspendResult, eOutcome.result as T)
        }
    }
}

/**
 * Submits the given [block] to this [SuspendAction]'s scope and invokes the [callback] when
 * completed or failed. If [block] returned no result, the next chunk of [fallbackValue] is processed instead.
 */
@Suppress("UNCHECKED_CAST")
internal inline fun <reified T : Any> Request.deliverSuspendResultOr(
    fallbackValue: Any?,
    callback: Action.Callback<T>,
    noinline block: suspend () -> T?,
) {
    // These unchecked casts expect the request's action to be a SuspendAction and the callback a
    // ResponseCallback; anything else throws ClassCastException before the alive check.
    val suspendAction = action as SuspendAction<*>
    val responseCallback = callback as ResponseCallback<T>
    // A dead scope fails locally with 330 at once rather than launching work that could not resume
    // the caller.
    if (!suspendAction.alive) {
        responseCallback.fail(this, 330, reason = "scope not alive", origin = Tier.LOCAL)
        return
    }

    // nothing is launched when the action has no continuation to take its context from
    suspendAction.continuation?.context?.let { CoroutineScope(it) }?.launch {
        // Any Throwable from block, cancellation included, becomes a failure outcome, so once
        // launched the callback gets exactly one of fail, processChunk, abort or invoke.
        val eOutcome = try {
            outcomeOf(T::class.java, block.invoke(), null)
        } catch (e: Throwable) {
            OutcomeFactory.outcomeOf(T::class.java, throwable = e)
        }
        when {
            // Failure is checked first, so a failed outcome never reaches the chunk fallback.
            eOutcome.failure != null -> responseCallback.failWith(this@deliverSuspendResultOr, eOutcome.failure!!)
            // A null result with a non-null fallback goes on to the next chunk; a missing chunk or
            // one marked last aborts with -5 instead of delivering null.
            eOutcome.result == null && fallbackValue != null ->
                chunk(fallbackValue).let {
                    if (it != null && !it.last)
                        responseCallback.processChunk(it)
                    else
                        responseCallback.abort(this@deliverSuspendResultOr, -5, "no more chunks")
                }
            else -> responseCallback.invoke(this@deliverSuspendResultOr, eOutcome.result as T)
        }
    }
}

/**
 * Sends the given action to this dispatcher, suspends and awaits a result.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun <A, R> RequestDispatcher<A>.sendAndAwait(
    action: SuspendAction<R>,
    requestCode: Long?,
    options: RequestHandlerOnRequestOptions?,
): R where A : Action<*> = suspendCancellableCoroutine { continuation ->
    (this as RequestDispatcher<Action<*>>).dispatch(
        action.init(this@sendAndAwait, continuation),
        300,
        requestCode,
        RequestHandlerOnRequest { request ->
            if (action.alive) {
                // Options are applied before process() so they shape the request being processed;
                // when the action is no longer alive the request is neither adjusted nor
                // processed.
                options?.onRequestOptions(request, (request as ClientRequest).options)
                request.process()
            }
        },
    )
}
