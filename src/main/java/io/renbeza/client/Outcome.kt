package io.renbeza.client

import java.util.Objects

/**
 * Holds the result and/or the [Failure] of a request.
 */
class Outcome<T>(val result: T?, val failure: Failure?) {
    /**
     * Throws the shared nullResult whenever result is null, even when a failure is present.
     */
    val resultNonNull: T
        get() = result ?: throw nullResult

    /**
     * Null when the failure wraps nullResult; otherwise the failure takes precedence over the
     * result.
     */
    val outcome: Any?
        get() = if (failure?.error == nullResult) null else failure ?: result

    override fun toString() = "($result,$failure)"

    override fun hashCode() = Objects.hash(result, failure)

    override fun equals(other: Any?) = other is Outcome<*>
            && (other === this || result == other.result && failure == other.failure)

    /**
     * One shared instance, so its stack trace is fixed at creation and an outcome can recognise it
     * as its failure's error.
     */
    companion object NullResult {
        /** Thrown by [resultNonNull] when there is no result. */
        val nullResult: NullPointerException = NullPointerException("no result")
    }
}
