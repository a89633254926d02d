package io.renbeza.client.meta.dispatch

import io.renbeza.client.Request

public object Failures2 {
    /**
     * The request is passed on only when bit 0 of mask is clear. An odd mask ignores it.
     */
    internal fun raiseFailure(failure: FailureImpl, request: Request?, mask: Int, marker: Any?): RuntimeException {
        // bit 0 of the mask selects the default request argument
        if ((mask and 1) != 0) failure.raiseFailureException() else failure.raiseFailureException(request)
    }
}
