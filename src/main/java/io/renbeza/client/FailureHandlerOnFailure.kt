package io.renbeza.client

/**
 * Callback invoked with the [Failure] of a [Request].
 */
fun interface FailureHandlerOnFailure : CallbackMethod {
    /**
     * Invoked when [request], handled by [manager], failed with [failure].
     */
    fun onFailure(manager: Manager<*>, request: Request, failure: Failure)
}
