/*
 * Routes CallerCallback events to request handler callbacks. The callback itself is used when it
 * implements the matching interface; otherwise the requestHandler from the request's client
 * options is used. The file also builds Handlers over a Handler, Looper, Executor or a newly
 * created looper thread, and checks or closes them through HandlerFactory2. It adapts callbacks
 * between result types and classifies actions into tiers.
 */
@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import android.os.Handler
import android.os.Looper
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.ExecutorHandler
import io.renbeza.client.meta.dispatch.HandlerFactory2
import io.renbeza.client.meta.dispatch.enqueue
import io.renbeza.client.transaction.CardTransactionActionOnCardData
import java.util.concurrent.Executor

@Deprecated("As of 1.5.1, use unified CallerCallback SAM", ReplaceWith("CallerCallback"))
typealias CallerConsumer<T> = CallerCallback<T>

@Deprecated("As of 1.5.1, use unified RequestHandlerOnRequest SAM delegate", ReplaceWith("RequestHandlerOnRequest"))
typealias RequestConsumer = RequestHandlerOnRequest

fun CallerCallback<*>.onRequest(request: Request): Unit {
    (this as? RequestHandlerOnRequest
        ?: request.manager.client.clientOptions.requestHandler)?.onRequest(request)
}

fun CallerCallback<*>.onAbort(request: Request, aborted: Boolean, failure: Failure?): Unit {
    (this as? RequestHandlerOnAbort
        ?: request.manager.client.clientOptions.requestHandler)?.onAbort(request, aborted, failure)
}

fun CallerCallback<*>.onCardData(request: Request, type: TransactionType, cardData: CardData) =
    (this as? CardTransactionActionOnCardData
        ?: request.manager.client.clientOptions.requestHandler as? CardTransactionActionOnCardData)?.onCardData(request, type, cardData)

/**
 * JvmOverloads gives Java callers a variant without requestCode. The work is queued through
 * enqueue rather than run here.
 */
@JvmOverloads
fun <A : Action<*>> Manager<A>.requestFor(
    action: A,
    requestCode: Long? = null,
    callback: CallerCallback<Request>
) =
    enqueue(this, action, requestCode, callback)

@JvmOverloads
fun Handler.newHandler(name: String = "renbeza-thread", close: Boolean = true, threadNaming: Boolean = true) =
    HandlerFactory2.handlerOf(name, this, threadNaming, close)

@JvmOverloads
fun Looper.newHandler(name: String = "renbeza-thread", close: Boolean = true, threadNaming: Boolean = true) =
    HandlerFactory2.looperOf(name, this, threadNaming, close)

/**
 * The handler runs its messages on the given Executor instead of a looper thread.
 */
@JvmOverloads
fun Executor.newHandler(name: String = "renbeza-thread", close: Boolean = true, threadNaming: Boolean = true): Handler =
    ExecutorHandler(name, this, threadNaming, close)

/**
 * Unlike the other factories, this one takes no close flag and instead sets the thread priority.
 */
@JvmOverloads
fun newHandler(name: String = "renbeza-thread", threadNaming: Boolean = true, priority: Int = 5) =
    HandlerFactory2.createLooperHandler(name, threadNaming, priority)

val Handler.alive get() = with(HandlerFactory2) { isAlive() }

fun Handler.close() = with(HandlerFactory2) { closeIfAlive() }

fun <T, R> CallerCallback<T>.forCallerCallback(transform: (R) -> T): CallerCallback<R> =
    object : CallerCallback<R> {
        override fun invoke(result: R?, failure: Failure?) {
            // The transform runs only on non-null results. A null result passes through as null,
            // alongside the failure.
            this@forCallerCallback.invoke(result?.let { transform(it) }, failure)
        }
    }

/**
 * Actions that must stay in the background, or that launch Renbeza, run on the remote tier. All
 * others are local.
 */
val Action<*>.tier: Tier
    get() = if (this is MustRemainInBackground || this is LaunchRenbeza) Tier.REMOTE else Tier.LOCAL
