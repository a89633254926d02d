package io.renbeza.client

/**
 * Any failure.
 */
interface Failure : Output {

    /**
     * The failure message.
     */
    val message: String?

    /**
     * The failure message.
     */
    val failureMessage: String?

    /**
     * The failure version.
     */
    val version: String?

    /**
     * The failure full version.
     */
    val fullVersion: String?

    /**
     * The failure value to attempt to convert to the resulting type of an `Outcome<T>`.
     */
    val value: Any?

    /**
     * The error (optional), may be null.
     */
    val error: Throwable?

    /**
     * The software failure code.
     */
    val code: Int

    /**
     * The failure callback identifier, or null when unavailable.
     */
    val callbackId: Int?

    /**
     * A normalized support code, optionally including the callback identifier.
     */
    fun supportCode(includeCallbackId: Boolean): String

    /**
     * A normalized support code without the callback identifier.
     */
    fun supportCode(): String = supportCode(false)

    /**
     * The detailed failure code, may be null.
     */
    val detailedCode: Int?

    /**
     * The erroneous request identifier (optional), may be null.
     */
    val requestId: String?

    /**
     * The erroneous request code (optional), may be null.
     */
    val requestCode: Long?

    /**
     * Hint were a certain type of failure originated, or null if unknown.
     */
    val origin: Tier?

    operator fun <R> get(type: Class<R>): R

    /**
     * Return a new [FailureException] instance without a request.
     */
    fun asFailureException(): FailureException

    /**
     * Return a new [FailureException] instance with the given request or no request.
     */
    fun asFailureException(request: Request?): FailureException

    /**
     * Raises this failure as a [FailureException] with the given request, if any.
     */
    fun raiseFailureException(request: Request? = null): Nothing

    /**
     * Redeclared from Output with the same signature; index, logLevel and tag may each be null.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T
}
