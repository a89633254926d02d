/*
 * Helpers that find a Failure or a failure code wherever one can be carried: a Failure itself, a
 * FailureException, any other Throwable through its cause chain, an Outcome, or a Result. hasCode
 * and failure descend recursively, stopping at a null cause or one that is the throwable itself.
 * The two rootCause functions chain, going from a Throwable to the innermost Failure reached
 * through FailureException wrappers. The componentN operators let a Failure be destructured into
 * nine values.
 */
@file:JvmName("FailureUtil")

package io.renbeza.client

import io.renbeza.client.meta.dispatch.withAppSwitchTraceOf

/**
 * The when takes the first matching branch, so FailureException must stay above the generic
 * Throwable branch. A Failure also matches through the Failure extracted from its error. Example:
 * a FailureException wrapping a Failure with code 450 gives true for 450.
 */
fun hasCode(value: Any?, code: Int): Boolean = when (value) {
    null -> false
    is Failure -> value.code == code || failure(value.error).let { failure -> failure != null && failure != value && hasCode(failure, code) }
    is FailureException -> hasCode(value.failure, code) || hasCode(value.cause, code)
    is AbortException -> code == Failures.ABORTED
    is Throwable -> value.cause?.takeUnless { cause -> cause === value }?.let { cause -> hasCode(cause, code) } ?: false
    is Outcome<*> -> hasCode(value.failure, code)
    is Result<*> -> value.exceptionOrNull()?.let { throwable -> hasCode(throwable, code) } ?: false
    else -> false
}

/**
 * True if any given code matches; hasFailureCode(x, TIMEOUT, NETWORK) is true for code 600 or 550.
 */
fun hasFailureCode(value: Any?, code: Int, vararg codes: Int) = hasCode(value, code) || codes.any { alternateCode -> hasCode(value, alternateCode) }

/**
 * Null for a null receiver, when error is no FailureException, or when that exception holds an
 * equal Failure.
 */
fun Failure?.cause(): Failure? =
    this?.error.let { error -> if (error is FailureException && error.failure != this) error.failure else null }

operator fun Failure.component1() = requestId

operator fun Failure.component2() = requestCode

operator fun Failure.component3() = code

operator fun Failure.component4() = detailedCode

operator fun Failure.component5() = message

operator fun Failure.component6() = origin

operator fun Failure.component7() = version

operator fun Failure.component8() = error

operator fun Failure.component9() = failureMessage

/**
 * Null when the chain ends without a FailureException; otherwise the root of that exception's
 * Failure.
 */
fun Throwable?.rootCause(): Failure? {
    if (this != null) {
        if (this is FailureException) return this.failure.rootCause()
        if (cause != this) return cause.rootCause()
    }
    return null
}

/**
 * Example: A.error wraps B in a FailureException, and B.error is an IOException, so the result is
 * B.
 */
fun Failure?.rootCause(): Failure? {
    val error = this?.error
    if (error is FailureException) return error.failure?.let { failure -> if (failure != this) failure.rootCause() else this } ?: this
    return this
}

fun failure(value: Any?): Failure? = when (value) {
    is Failure -> value
    is FailureException -> value.failure
    is Throwable -> value.cause.takeUnless { cause -> cause === value }?.let { cause -> failure(cause) }
    is Outcome<*> -> value.failure
    is Result<*> -> value.exceptionOrNull()?.let { throwable -> failure(throwable) }
    else -> null
}

/**
 * Returns [onFailure] as a [FailureHandler].
 *
 * @see [FailureHandler.Factory.of]
 */
fun failureHandlerOf(onFailure: FailureHandlerOnFailure): FailureHandler = FailureHandler.of(onFailure)

/**
 * Throws an [UnsupportedOperationException] for a deprecated API.
 */
@PublishedApi internal fun deprecationError(reason: String): Nothing = throw UnsupportedOperationException("deprecated: $reason").withAppSwitchTraceOf()
