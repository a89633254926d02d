package io.renbeza.client

/**
 * Handles any [Failure] that is returned along a [Request].
 *
 * By default, [onFailure] throws a [FailureException] with the [Request] and the [Failure].
 */
interface FailureHandler : FailureHandlerOnFailure {
    /**
     * By default a failure is thrown out of the caller as a FailureException unless an
     * implementation overrides this.
     */
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        throw FailureException(request, failure)
    }

    companion object Factory {
        /** Returns [onFailure] as is when it already is a [FailureHandler], else a [FailureHandler] wrapping it. */
        @JvmStatic
        fun of(onFailure: FailureHandlerOnFailure): FailureHandler {
            // An existing FailureHandler is returned as is, so repeated calls never stack
            // wrappers.
            return onFailure as? FailureHandler ?: object : FailureHandler {
                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    onFailure.onFailure(manager, request, failure)
                }

                // The identity hash tells separate wrappers apart in logs.
                override fun toString(): String = "FailureHandler[" + System.identityHashCode(this) + "]"
            }
        }
    }
}
