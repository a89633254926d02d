@file:JvmName("SuspendKt")

package io.renbeza.client

import android.content.Context
import android.os.Handler
import io.renbeza.client.meta.dispatch.CoroutineHandler
import io.renbeza.client.meta.dispatch.OutcomeFactory
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The name used to override a coroutine's thread name.
 *
 * @see newHandler
 */
const val DEFAULT_COROUTINE_THREAD_NAME = "client-coroutine-thread"

/**
 * Returns a new handler used to forward calls to the underlying client API using the specified coroutine
 * [dispatcher].
 *
 * @param[dispatcher] The coroutine dispatcher to which SDK handler call are forwarded.
 * @param[name] The name to use for the thread that forwards calls on to the coroutine dispatcher.
 * @param[threadNaming] Whether to override the name of the thread responsible to intercept SDK calls.
 *
 * **Note:** If [threadNaming] is set to `true` (the default), the thread used to call coroutines is renamed to [name].
 */
fun CoroutineContext.newHandler(dispatcher: CoroutineDispatcher, name: String = DEFAULT_COROUTINE_THREAD_NAME, threadNaming: Boolean = true): Handler =
        CoroutineHandler(this, dispatcher, name, threadNaming)

/**
 * Returns a new handler used to forward calls to the underlying client API using the specified coroutine
 * [dispatcher], within the context of `this` scope.
 *
 * @param[dispatcher] The coroutine dispatcher to which SDK handler call are forwarded.
 * @param[name] The name to use for the thread that forwards calls on to the coroutine dispatcher.
 * @param[threadNaming] Whether to override the name of the thread responsible to intercept SDK calls.
 *
 * **Note:** If [threadNaming] is set to `true` (the default), the thread used to call coroutines is renamed to [name].
 */
fun CoroutineScope.newHandler(dispatcher: CoroutineDispatcher, name: String = DEFAULT_COROUTINE_THREAD_NAME, threadNaming: Boolean = true): Handler =
        coroutineContext.newHandler(dispatcher, name, threadNaming)

/**
 * Aborts `this` job with a [AbortException] holding the specified [detailedCode], [reason],
 * and [onAbort]. This is a convenient method compared to creating your own [AbortException].
 *
 * @see AbortException
 */
@JvmName("abort")
fun Job.abort(detailedCode: Int, reason: String? = null, onAbort: RequestHandlerOnAbort? = null): Boolean =
        if (isActive) {
            // Only an active job is cancelled, so this returns false for a job already completed
            // or cancelled. The AbortException becomes the job's cancellation cause, carrying
            // detailedCode, reason and onAbort.
            cancel(AbortException(detailedCode, reason, onAbort = onAbort))
            true
        } else
            false

/**
 * Returns whether `this` client manager is already authenticated or not.
 *
 * @see readiness
 */
@JvmName("authenticated")
@Deprecated("As of 1.5.4, use readiness().result?.authenticated == true", ReplaceWith("readiness().result?.authenticated == true"))
suspend fun ClientManager.authenticated(): Boolean =
        readiness().result?.authenticated == true

/**
 * Returns whether `this` client is already authenticated or not.
 *
 * @see readiness
 */
@JvmName("authenticated")
@Deprecated("As of 1.5.4, use readiness().result?.authenticated == true", ReplaceWith("readiness().result?.authenticated == true"))
suspend fun Client.authenticated(): Boolean =
        clientManager.authenticated()

/**
 * Calls the specified [call] function and stores its returned value or thrown exception as an [Outcome].
 */
@JvmName("callCatching")
suspend inline fun <reified T> callCatching(call: suspend () -> T): Outcome<T> =
        try {
            // T is reified, so the outcome is typed with T's runtime class, and a normal return
            // counts as a result with no error.
            outcomeOf(T::class.java, call(), null)
        } catch (th: Throwable) {
            // Any Throwable thrown by call becomes a failed outcome rather than being rethrown.
            OutcomeFactory.outcomeOf(throwable = th)
        }

/**
 * Returns the outcome of retrieving a client for any available target application.
 */
@JvmName("clientForTarget")
suspend fun Renbeza.clientForTarget(context: Context, onTargets: RenbezaOnTargetApps): Outcome<Client> =
        suspendCancellableCoroutine { p ->
            clientForTarget(context, onTargets) { res, err ->
                val outcome = outcomeOf(Client::class.java, res, err)
                // The callback may arrive after the caller was cancelled, or more than once.
                // Resuming a finished continuation throws, so such results are dropped. The empty
                // handler means a cancellation racing the resume has nothing to release.
                if (p.isActive) p.resume(outcome) {}
            }
        }

/**
 * Returns the outcome of retrieving a client for the specified [targetApp].
 */
@JvmName("clientForTarget")
suspend fun Renbeza.clientForTarget(context: Context, targetApp: RenbezaTargetApp, onTargets: RenbezaOnTargetApps): Outcome<Client> =
        suspendCancellableCoroutine { p ->
            clientForTarget(context, listOf(targetApp), onTargets) { res, err ->
                val outcome = outcomeOf(Client::class.java, res, err)
                // A single target app is wrapped in a one-element list. Callbacks after
                // cancellation or after the first result are ignored.
                if (p.isActive) p.resume(outcome) {}
            }
        }


/**
 * Returns the outcome of retrieving a client for the specified [label].
 */
@JvmName("clientForTarget")
suspend fun Renbeza.clientForTarget(context: Context, label: String, onTargets: RenbezaOnTargetApps): Outcome<Client> =
        suspendCancellableCoroutine { p ->
            clientForTarget(context, label, onTargets) { res, err ->
                val outcome = outcomeOf(Client::class.java, res, err)
                // As above, a callback after cancellation, or a repeat callback, is ignored
                // instead of resuming twice.
                if (p.isActive) p.resume(outcome) {}
            }
        }

/**
 * Returns the outcome of retrieving a client for one of the specified [targetApps].
 */
@JvmName("clientForTarget")
suspend fun Renbeza.clientForTarget(context: Context, targetApps: Collection<RenbezaTargetApp>, onTargets: RenbezaOnTargetApps): Outcome<Client> =
        suspendCancellableCoroutine { p ->
            clientForTarget(context, targetApps, onTargets) { res, err ->
                val outcome = outcomeOf(Client::class.java, res, err)
                // Only the first callback while the coroutine is still waiting resumes it.
                if (p.isActive) p.resume(outcome) {}
            }
        }

/**
 * Connects the client manager of `this` client, returning an outcome of the client's [Capabilities].
 */
@JvmName("connect")
suspend fun Client.connect(): Outcome<Capabilities> =
        suspendCancellableCoroutine { p ->
            clientManager.connect { res, err ->
                val outcome = outcomeOf(Capabilities::class.java, res, err)
                // This connects through clientManager, not this client. The active check keeps
                // late callbacks from resuming a cancelled caller.
                if (p.isActive) p.resume(outcome) {}
            }
        }

/**
 * Connects `this` client manager, returning an outcome of the client's [Capabilities].
 */
@JvmName("connect")
suspend fun ClientManager.connect(): Outcome<Capabilities> =
        suspendCancellableCoroutine { p ->
            connect() { res, err ->
                val outcome = outcomeOf(Capabilities::class.java, res, err)
                // Nothing here cancels the underlying connect when the caller is cancelled; its
                // later callback is simply dropped.
                if (p.isActive) p.resume(outcome) {}
            }
        }

/**
 * Returns an outcome of the [Readiness] of the client manager of `this` client.
 */
@JvmName("readiness")
suspend fun Client.readiness(): Outcome<Readiness> =
        clientManager.readiness()

/**
 * Returns an outcome of the [Readiness] of `this` client manager.
 */
@JvmName("readiness")
suspend fun ClientManager.readiness(): Outcome<Readiness> =
        suspendCancellableCoroutine { p ->
            this.readiness { res, err ->
                val outcome = outcomeOf(Readiness::class.java, res, err)
                // A result arriving after cancellation is discarded by the active check.
                if (p.isActive) p.resume(outcome) {}
            }
        }

/**
 * Returns whether the target is ready to process requests or not.
 *
 * @see readiness
 */
@JvmName("ready")
@Deprecated("As of 1.5.4, use readiness().result?.ready == true", ReplaceWith("readiness().result?.ready == true"))
suspend fun ClientManager.ready(): Boolean =
        readiness().result?.ready == true

/**
 * Returns whether `this` client is ready to process requests or not.
 *
 * @see readiness
 */
@JvmName("ready")
@Deprecated("As of 1.5.4, use readiness().result?.ready == true", ReplaceWith("readiness().result?.ready == true"))
suspend fun Client.ready(): Boolean =
        clientManager.ready()


/**
 * Creates a new [Request] from the specified [action] and [requestCode].
 */
@JvmName("requestFor")
suspend fun <A : Action<*>> Manager<A>.requestFor(action: A, requestCode: Long? = null): Outcome<Request> =
        suspendCancellableCoroutine { p ->
            this.requestFor(action, requestCode) { res, err ->
                val outcome = outcomeOf(Request::class.java, res, err)
                // A null requestCode is forwarded as is. Callbacks are ignored once the caller is
                // cancelled or resumed.
                if (p.isActive) p.resume(outcome) {}
            }
        }

/**
 * Returns an outcome of the set of target applications known to the client manager of `this` client.
 */
@JvmName("targets")
suspend fun Client.targets(): Outcome<Set<RenbezaTargetApp>> =
        clientManager.targets()

/**
 * Returns an outcome of the set of target applications known to `this` client manager.
 */
@JvmName("targets")
suspend fun ClientManager.targets(): Outcome<Set<RenbezaTargetApp>> =
        suspendCancellableCoroutine { p ->
            targets() { res, err ->
                @Suppress("UNCHECKED_CAST")
                val outcome = outcomeOf(Set::class.java, res, err) as Outcome<Set<RenbezaTargetApp>>
                // Set::class.java carries no element type, so this cast is unchecked and nothing
                // checks at runtime that the elements are RenbezaTargetApp.
                if (p.isActive) p.resume(outcome) {}
            }
        }


/**
 * Invokes [block] with `this` and a callback, suspending until the callback delivers an outcome of type [T].
 */
suspend inline fun <R, reified T> R.toOutcome(crossinline block: (R, CallerCallback<T>) -> Unit): Outcome<T> =
        suspendCancellableCoroutine { p ->
            block.invoke(this) { res, err ->
                val outcome = outcomeOf(T::class.java, res, err)
                // This is the generic form of the bridges above. block must invoke the callback,
                // or the caller stays suspended until cancelled; extra calls are ignored.
                if (p.isActive) p.resume(outcome) {}
            }
        }
