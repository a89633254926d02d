/*
 * Handles a login request with a Boolean result. It copies the delegate's flags and passes both
 * results and failures to the delegate.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.meta.dispatch.DelegatingHandler

internal class LoginAtRenbezaAction(
    delegate: ActionDelegate
) : DelegatingHandler<Boolean>(delegate), LoginAtRenbeza {

    /**
     * Both flags are read once from the delegate when the object is built, so later changes on the
     * delegate are not seen here.
     */
    override val processingUpdates: Boolean = delegate.processingUpdates
    override val earlyResult = delegate.earlyResult
    /**
     * Falls back to false when the delegate gives no first argument.
     */
    override val force: Boolean = delegate.arg1(Boolean::class.java) ?: false

    /**
     * The early result goes on to the delegate as the Boolean the interface delivers.
     */
    override fun onResult(request: Request, result: Boolean?, failure: Failure?) =
            delegate.callOnResult(request, result, failure)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) =
            delegate.callOnFailure(manager, request, failure)

    /**
     * Not an override; it makes the same callOnResult call as onResult.
     */
    fun notifyResult(request: Request, result: Boolean?, failure: Failure?) =
            delegate.callOnResult(request, result, failure)

}
