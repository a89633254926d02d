package io.renbeza.client.meta.dispatch

import io.renbeza.client.outcomeOf
import android.app.Application
import android.os.Build
import android.provider.Settings
import android.util.Log
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientOptions
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.Outcome
import io.renbeza.client.domain.DiscoveryEnvironment
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.util.ContextTag
import io.renbeza.client.meta.util.isDisposed
import io.renbeza.client.meta.util.schedule

/**
 * Union of the six single-bit flags below: 1+2+4+8+16+32 = 63.
 */
const val FLAG_BITS_ALL = 63
const val FLAG_BIT_1 = 1
const val FLAG_BIT_2 = 2
const val FLAG_BIT_4 = 4
const val FLAG_BIT_8 = 8
const val FLAG_BIT_16 = 16
const val FLAG_BIT_32 = 32
const val MARK_UNSET = "?"
const val MARK_FOREGROUND = "F"
const val MARK_BACKGROUND = "B"

/**
 * Dispatches the failure of this outcome to [callback], unless the outcome has a result and no failure.
 *
 * @return `true` if the outcome was successful and nothing was dispatched, `false` otherwise
 */
fun <T> Outcome<*>.invokeFailureCallback(
    callback: CallerCallback<in T>,
    callbackId: Int? = null,
    safe: Boolean = true,
): Boolean {
    // A failure is also dispatched when both result and failure are set or both are null; the
    // callback then always receives a null result.
    if (result != null && failure == null) {
        return true
    }
    dispatchSafely(this, callbackId, safe) { callback.invoke(null, it.failure) }
    return false
}

/**
 * Dispatches the result and failure of this outcome to [callback], if both are present.
 */
fun <T> Outcome<T>?.invokeCallback(
    callback: CallerCallback<in T>?,
    callbackId: Int? = null,
    safe: Boolean = true,
) {
    // Does nothing when either the callback or the outcome is null.
    if (callback != null && this != null) {
        dispatchSafely(this, callbackId, safe) { callback.invoke(it.result, it.failure) }
    }
}

/**
 * When [safe], any exception thrown while dispatching is logged and suppressed.
 */
private inline fun <O : Outcome<*>> dispatchSafely(
    outcome: O,
    callbackId: Int?,
    safe: Boolean,
    crossinline invoke: (O) -> Unit,
) {
    if (safe) {
        try {
            dispatchCallback(outcome, callbackId, invoke)
        } catch (t: Throwable) {
            CallbackDispatcher.currentLogger?.log(
                Log.ERROR,
                t,
                "Suppressed %s callback exception: %s -> %s",
                Entity.POS,
                CallbackIdRules.nameOf(callbackId),
                outcome,
            )
        }
    } else {
        dispatchCallback(outcome, callbackId, invoke)
    }
}

/**
 * Runs the callback directly on a serial handler without thread naming, otherwise schedules it.
 */
private inline fun <O : Outcome<*>> dispatchCallback(
    outcome: O,
    callbackId: Int?,
    crossinline invoke: (O) -> Unit,
) {
    // The explicit id wins; otherwise the thread's current callback id is used, and with neither
    // the dispatch fails instead of running without an id.
    val id = callbackId
        ?: CallbackDispatcher.rememberCallbackKey(CallbackDispatcher.currentCallbackId, null)
        ?: throw IllegalStateException("!callback", null).withAppSwitchTraceOf(CallbackDispatcher.currentClient)
    val idStr = CallbackIdRules.nameOf(id, true) ?: id.toString()
    val handler = CallbackDispatcher.currentHandler
    val onHandlerThread = with(CallbackDispatcher) { handler.dispatching }
    val serialHandler = handler as? MonitoredHandler
    val actionOutcome = outcome as? ClientRequest

    // Without thread naming the callback runs right here, even when called from another thread,
    // and the off-thread flag records that.
    if (serialHandler != null && !serialHandler.threadNaming) {
        execCallback(outcome, id, idStr, actionOutcome, serialHandler, !onHandlerThread, invoke)
    } else {
        // The task key is the id alone, or "id-callbackKey" for action outcomes, e.g. "7-3".
        val threadName = serialHandler?.name ?: "renbeza-thread"
        // a trailing "!" marks a dispatch from outside the handler thread
        schedule(
            if (actionOutcome == null) id.toString() else "$id-${actionOutcome.requestId}",
            threadName + if (onHandlerThread) "" else "!",
        ) {
            // The off-thread flag reflects the thread that dispatched, not the one that runs the
            // task.
            execCallback(outcome, id, idStr, actionOutcome, serialHandler, !onHandlerThread, invoke)
        }
    }
}

/**
 * Invokes the callback and records its execution stats; disposed outcomes are only logged, except for callback id 110.
 */
private inline fun <O : Outcome<*>> execCallback(
    outcome: O,
    id: Int,
    idStr: String,
    actionOutcome: ClientRequest?,
    handler: MonitoredHandler?,
    offHandlerThread: Boolean,
    invoke: (O) -> Unit,
) {
    val disposed = outcome.isDisposed(false)
    // Callback id 110 is still invoked on a disposed outcome, and its stat is recorded with
    // disposed set.
    if (disposed && id != 110) {
        val logger = CallbackDispatcher.currentLogger
        if (logger != null && logger.isLoggable(Log.WARN)) {
            val text = outcome.toString()
            val entry = logger.createEvent(
                IllegalStateException("!dispatch: $idStr ~ ${actionOutcome?.id ?: text}", null)
                    .withAppSwitchTraceOf(CallbackDispatcher.currentClient),
                "Cannot dispatch, disposed: %s ~ %s",
                idStr,
                text,
            )
            if (entry is LogEvent) {
                logger.log(logger.tag, Log.WARN, entry)
            } else if (entry != null) {
                logger.log(logger.tag, Log.WARN, entry)
            }
        }
    } else {
        // remember pending callback
        actionOutcome?.pendingChunks?.add(id)
        // Added before invoking, so a callback still running stays listed as pending until the
        // finally block removes it.
        val start = System.currentTimeMillis()
        try {
            invoke(outcome)
        } catch (t: Throwable) {
            // A thrown exception is kept as an unreported pending failure and is not rethrown; the
            // finally block records and reports it.
            CallbackDispatcher.setPendingFailure(t to false)
        } finally {
            // Runs on success too, so a failure the callback left pending is also recorded in the
            // stat.
            val (failure, reported) = CallbackDispatcher.takePendingFailure()
            val statistic = CallbackRecord(id, start, "exec", CallbackDispatcher.isClientResumed(), offHandlerThread, disposed, failure)
            if (actionOutcome != null) {
                actionOutcome.execStats.record(statistic)
                // forget pending callback
                actionOutcome.pendingChunks.remove(id)
            }
            // The same stat goes to both the action outcome and the serial handler.
            handler?.execStats?.record(statistic)
            CallbackDispatcher.raiseSuppressed(id, failure, reported)
        }
    }
}

/**
 * Log level for stats, [Int.MIN_VALUE] meaning unset.
 */
val ClientOptions.statsLogLevel: Int
    get() = statsOptions?.logLevel?.toInt()?.let { if (it == Int.MIN_VALUE) null else it } ?: Log.WARN

/**
 * Returns an outcome with the result of [block], or a failure for any exception it throws.
 */
internal inline fun <reified T> outcomeOf(
    noinline unhandled: ((Throwable) -> FailureImpl?)? = null,
    block: () -> T,
): Outcome<T> {
    val failure: Failure = try {
        // Success returns from inside the try; only a thrown exception reaches the failure outcome
        // below.
        return outcomeOf(T::class.java, block(), null)
    } catch (e: FailureException) {
        e.failure
    } catch (t: Throwable) {
        // If the handler returns null, the generic client failure is used.
        unhandled?.invoke(t) ?: FailureImpl.fromReason(t)
    }
    return outcomeOf(T::class.java, null, failure)
}

fun Integrator.resolveAppId(application: Application? = null): Integrator = withResolvedAppId(application)

fun IntegratorEnvironment.resolveAppId(application: Application? = null): IntegratorEnvironment =
    withResolvedAppId(application)

internal fun requestRegistry(requests: RenbezaClient): RequestRegistry<Action<*>> = RequestRegistry(requests)

val IntegratorEnvironment.type: String
    get() = when (this) {
        is IntegratorEnvironment.KotlinEnvironment -> "kotlin"
        is IntegratorEnvironment.JavaEnvironment -> "java"
        is IntegratorEnvironment.MauiEnvironment -> "maui"
        is IntegratorEnvironment.XamarinEnvironment -> "xamarin"
        is DiscoveryEnvironment -> description
        else -> "unknown"
    }

fun Boolean.ifFalse(block: () -> Unit) {
    if (!this) {
        block()
    }
}

/**
 * `true` if [other] is null or assignable to this class or its boxed counterpart.
 */
fun Class<*>.isAssignableFromOrBoxed(other: Class<*>?): Boolean {
    // A null class counts as compatible.
    if (other == null) {
        return true
    }
    // When there is no alternate, only the class itself is checked.
    val (type, alternate) = BoxedTypes.pairOf(this)
    return type.isAssignableFrom(other) || alternate?.isAssignableFrom(other) == true
}

/**
 * `true` if [obj] is null or an instance of this class or its boxed counterpart.
 */
fun Class<*>.isInstanceOrBoxed(obj: Any?): Boolean {
    // A null object counts as an instance.
    if (obj == null) {
        return true
    }
    val (type, alternate) = BoxedTypes.pairOf(this)
    return type.isInstance(obj) || alternate?.isInstance(obj) == true
}

fun Integrator.withResolvedAppId(application: Application?): Integrator =
    Integrator(
        id,
        merchant,
        secret.copyOf(),
        environment.withResolvedAppId(application),
        target,
        targetApps,
        label,
    )

/**
 * Replaces the placeholder app ids "buildNumber" and "androidId" with their actual values.
 */
fun IntegratorEnvironment.withResolvedAppId(application: Application?): IntegratorEnvironment {
    val resolved = when (appId) {
        "buildNumber" -> Build.DISPLAY
        "androidId" -> androidIdOf(application)
        else -> null
    }
    // Any other app id, or a placeholder that resolved to null, returns this same instance.
    if (resolved == null) {
        return this
    }
    return when (this) {
        is IntegratorEnvironment.KotlinEnvironment -> IntegratorEnvironment.KotlinEnvironment(description, resolved)
        is IntegratorEnvironment.JavaEnvironment -> IntegratorEnvironment.JavaEnvironment(description, resolved)
        is IntegratorEnvironment.MauiEnvironment -> IntegratorEnvironment.MauiEnvironment(description, resolved)
        is IntegratorEnvironment.XamarinEnvironment -> IntegratorEnvironment.XamarinEnvironment(description, resolved)
        else -> DiscoveryEnvironment(description, resolved)
    }
}

/** The device's Android id, read through the application; null without one. */
private fun androidIdOf(application: Application?): String? =
    application?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }
