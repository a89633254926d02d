@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import io.renbeza.client.meta.dispatch.toFailureException
import io.renbeza.client.meta.dispatch.OutcomeFactory
import io.renbeza.client.meta.dispatch.isInstanceOrBoxed
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.function.Consumer
import java.util.function.Function
import java.util.function.Predicate

/**
 * A failure takes precedence: the result is ignored whenever a failure is given, and a null result
 * with no failure completes the future with null.
 */
fun <T> CompletableFuture<in T>._complete(result: T?, failure: Failure?) {
    if (failure != null)
        completeExceptionally(failure.asFailureException())
    else
        complete(result)
}

/**
 * The predicate's boolean answer is discarded; it serves only as a sink for the outcome.
 */
fun <T> Predicate<Outcome<T>>._test(result: T?, failure: Failure?) {
    test(Outcome(result, failure))
}


/**
 * The "N/A" check is exact and runs before any trimming, so " N/A " counts as available and trims
 * to "N/A".
 */
fun String?.notAvailable() : Boolean {
    return this == null || isBlank() || this == "N/A"
}

fun String?.available() : Boolean {
    return !notAvailable()
}


/**
 * Available values come back trimmed, so "  abc " becomes "abc".
 */
fun String?.nullIfNotAvailable() : String? {
    return if (notAvailable()) null else this?.trim()
}

/**
 * The block's value is returned as is, without trimming.
 */
inline fun String?.ifNotAvailable(block: () -> String): String {
    return if (notAvailable()) block() else this!!.trim()
}

inline fun <T> String?.ifAvailable(block: (String) -> T?): T? {
    return nullIfNotAvailable()?.let(block)
}


operator fun <T> Outcome<T>.component1(): T? = result

operator fun Outcome<*>.component2(): Failure? = failure

operator fun RenbezaKeyType.component1(): String = name

operator fun RenbezaKeyType.component2(): Boolean = unknown


/**
 * The transform runs only for a non-null result; the failure is always carried over unchanged,
 * even alongside a result.
 */
fun <T,R> Outcome<T>.map(transform: Function<T,R>) : Outcome<R> {
    return Outcome(result?.let { transform.apply(it) }, failure)
}

/**
 * Unlike the Function overload, this goes through outcomeOf, so the result is type checked and a
 * null result may fall back to the failure's value as R.
 */
inline fun <T,reified R> Outcome<T>.map(transform: (T) -> R?) : Outcome<R> {
    return outcomeOf<R>(result?.let(transform), failure)
}


/**
 * Compared against the shared Outcome.nullResult marker, which toResult uses for an outcome with
 * neither result nor failure.
 */
@JvmName("isSuccessNull")
fun Result<*>.isSuccessNull() : Boolean {
    return exceptionOrNull() == Outcome.nullResult
}


/**
 * Invokes [call] with a callback and returns a promise that the callback completes, exceptionally with a [FailureException] on failure.
 * If [call] throws, the promise completes exceptionally with the converted error.
 *
 * A request reported to the callback is aborted if it arrives after the promise is done, or if the promise completes exceptionally.
 *
 * @param call the consumer to invoke with the callback
 * @return a promise for the result
 */
fun <T> callPromise(call: Consumer<CallerCallback<T>>): CompletionStage<T> {
    // the promise to return and the request reported to the callback, if any
    val promise: CompletableFuture<T> = CompletableFuture()
    // Set only while the promise is still pending, so a captured request can later be aborted if
    // the promise fails.
    var requestRef: Request? = null

    // the callback given to the consumer, completing the promise and capturing any request
    val callback: CallerCallback<T> = object : CallerCallback<T>, RequestHandlerOnRequest {
        override fun invoke(result: T?, failure: Failure?) {
            if (failure != null)
                promise.completeExceptionally(failure.asFailureException())
            else
                promise.complete(result)
        }

        override fun onRequest(request: Request) {
            // a request reported after the promise is done is aborted
            if (promise.isDone)
                // The same code, -50, is used here and when the promise fails, with different
                // messages.
                request.abort(-50, "promise completed early")
            else {
                requestRef = request
            }
        }

        override fun toString(): String = "CallerCallback[promise: $promise; request: ${requestRef?:"?"}]"
    }

    // The consumer may invoke the callback synchronously, so the promise can already be done when
    // accept returns.
    try {
        // invoke the consumer with the callback, completing the promise exceptionally with any thrown error
        call.accept(callback)
    }
    catch (t: Throwable) {
        // If the callback already completed the promise, this has no effect and the earlier result
        // stands.
        promise.completeExceptionally(toFailureException(t))
    }

    // clean completion method in case future completed unexpectedly
    val onComplete = { result: T, failure: Throwable? ->
        if (failure != null) {
            // Only a request captured before completion can be aborted here; later ones are
            // aborted in onRequest.
            requestRef?.abort(-50, "promise completed unexpectedly")
            throw failure
        }
    }

    // The returned stage carries the promise's result or failure unchanged; the abort runs
    // whenever the promise fails, including when the consumer threw.
    return promise.whenComplete(onComplete)
}



/**
 * Returns a callback that delivers its result and failure as an [Outcome].
 */
inline fun <reified T> forOutcomeCallback(noinline callback: (Outcome<T>) -> Unit): CallerCallback<T> {
    return object : CallerCallback<T> {
        override fun invoke(result: T?, failure: Failure?) = callback(outcomeOf(result, failure))
    }
}

fun <T> forOutcomeCallback(predicate: Predicate<Outcome<T>>): CallerCallback<T> {
    // The predicate's answer is ignored.
    return CallerCallback(predicate::_test)
}


/**
 * Returns a callback that completes the given promise.
 */
fun <T> forPromiseCallback(promise: CompletableFuture<in T>) : CallerCallback<T> {
    return CallerCallback(promise::_complete)
}


/**
 * Returns a callback that delivers its result and failure as a [Result].
 */
inline fun <reified T> forResultCallback(noinline callback: (Result<T>) -> Unit): CallerCallback<T> {
    return object : CallerCallback<T> {
        override fun invoke(result: T?, failure: Failure?) = callback(outcomeOf(result, failure).toResult())
    }
}

fun <T> forResultCallback(predicate: Predicate<Result<T>>): CallerCallback<T> {
    // Builds the Outcome directly, so there is no type check and no fallback to the failure's
    // value, unlike the reified overload.
    return CallerCallback<T> { result, failure -> predicate.test(Outcome<T>(result, failure).toResult()) }
}


fun <T> _outcomeOf(throwable: Throwable): Outcome<T> {
    return OutcomeFactory.outcomeOf(throwable = throwable)
}

/**
 * Returns a new outcome, falling back to the value of the failure when there is no result.
 *
 * @throws ClassCastException if the result is not of the given type
 */
fun <T> outcomeOf(type: Class<out T>, result: T? = null, failure: Failure? = null): Outcome<T> {
    if (!type.isInstanceOrBoxed(result)) throw ClassCastException("!result <! $type: $result")
    // The failure's value is consulted only when there is no result; a non-null result is kept
    // even with a failure.
    return Outcome(result ?: failure?.get(type), failure)
}

fun <T> outcomeOf(type: Class<T>, throwable: Throwable): Outcome<T> {
    return OutcomeFactory.outcomeOf(type, throwable)
}

inline fun <reified T> outcomeOf(result: T? = null, failure: Failure? = null): Outcome<T> {
    return outcomeOf(T::class.java, result, failure)
}

fun outcomeOf(throwable: Throwable): Outcome<*> {
    return outcomeOf(Any::class.java, throwable)
}


/**
 * Calls the given callable and returns its outcome, wrapping any thrown error in a failed outcome.
 */
fun <T> runForOutcome(callable: Callable<T>): Outcome<T> {
    return try {
        // The Outcome is built directly, with no type check of the returned value.
        Outcome(callable.call(), null)
    } catch (e: Throwable) {
        OutcomeFactory.outcomeOf(throwable = e)
    }
}

/**
 * Invokes the given block and returns its outcome, wrapping any thrown error in a failed outcome.
 */
inline fun <reified T> runForOutcome(block: () -> T): Outcome<T> {
    return try {
        // The type check sits inside the try, so a result of the wrong type yields a failed
        // outcome rather than a thrown ClassCastException.
        outcomeOf<T>(block(), null)
    } catch (e: Throwable) {
        OutcomeFactory.outcomeOf(throwable = e)
    }
}


/**
 * Precedence is failure, then result; an outcome with neither becomes a failure holding
 * Outcome.nullResult (see isSuccessNull).
 */
fun <T> Outcome<T>.toResult(): Result<T> {
    return when {
        failure != null -> Result.failure(failure!!.asFailureException())
        result != null -> Result.success(result!!)
        else -> Result.failure(Outcome.nullResult)
    }
}
