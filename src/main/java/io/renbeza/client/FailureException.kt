package io.renbeza.client

import io.renbeza.client.meta.util.hasCause

/**
 * Thrown by the default [FailureHandler.onFailure] to process a [Failure] in an exceptional way.
 *
 * [FailureException.failure] contains the [Failure] and [FailureException.request] the [Request] that
 * led to the exception.
 */
class FailureException(val request: Request?, val failure: Failure) : RuntimeException(failure.message.ifNotAvailable { failure.supportCode() }, failure.error), Output by failure {
    override val message: String?
        get() = super.message

    // True when type appears in the cause chain, as judged by hasCause; the failure itself is not
    // checked.
    operator fun <T : Throwable> contains(type: Class<T>): Boolean = cause.hasCause(type)

    operator fun <R> get(type: Class<R>): R = failure[type]

    fun supportCode() = failure.supportCode()

    fun supportCode(includeCallbackId: Boolean) = failure.supportCode(includeCallbackId)

    // The localised message is the failure's failureMessage, not message.
    override fun getLocalizedMessage(): String? = failure.failureMessage

    override fun getStackTrace(): Array<StackTraceElement> = super.getStackTrace()

    // Prefixes the support code unless the message already contains it, ignoring case. With no
    // available message the code stands in as the message and so appears once.
    override fun toString(): String = FailureException::class.java.name + ": " + supportCode().let { code -> message.ifNotAvailable { code }.let { message -> (if (message.contains(code, ignoreCase = true)) "" else "$code - ") + message } }

    companion object {
        @Deprecated("")
        const val VERSION = 1L
    }
}
