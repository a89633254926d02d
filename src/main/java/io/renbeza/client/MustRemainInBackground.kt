package io.renbeza.client

/**
 * A [ProcessingAction] that must remain in the background.
 */
interface MustRemainInBackground<R> : ProcessingAction<R> {
    /**
     * Whether an early result is wanted; `false` by default.
     */
    val earlyResult: Boolean get() = false

    /**
     * Invoked with the result or [Failure] of the given request; does nothing by default.
     */
    fun onResult(request: Request, result: R?, failure: Failure?) {}
}
