package io.renbeza.client

import io.renbeza.client.meta.util.hasCause
import io.renbeza.client.meta.util.initCauseSafely
import java.util.concurrent.CancellationException

/**
 * Thrown by a [Request.Handler] instance when the given [Request] should be aborted with the given [detailedCode]
 * and [reason].
 *
 * @param reason The brief reason or `null`.
 * @param cause The original cause or `null`.
 * @see Action.Callback#abort(Request, int, String)
 */
class AbortException(
    val detailedCode: Int,
    val reason: String? = null,
    cause: Throwable? = null,
    val onAbort: RequestHandlerOnAbort? = null
) : CancellationException("$detailedCode - $reason") {

    /**
     * CancellationException has no constructor taking a cause, so the cause is attached after
     * construction. The message reads "42 - null" for code 42 with no reason.
     */
    init {
        this.initCauseSafely(cause)
    }

    fun <T : Throwable> contains(type: Class<T>) =
        cause.hasCause(type)

    private companion object {
        private const val serialVersionUID = 1L
    }

}
