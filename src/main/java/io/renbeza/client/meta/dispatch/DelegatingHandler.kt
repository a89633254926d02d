package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestOptions

/**
 * Base of the actions made from an [ActionDelegate]: the action's arguments are read from the
 * delegate, and every callback goes on to it.
 */
abstract class DelegatingHandler<T>(val delegate: ActionDelegate) : Action<T>, RequestHandler {

    /** The action type the delegate stands for, or this class while it has none. */
    val delegateType: Class<*> get() = delegate.type ?: javaClass

    override fun onSuccess(request: Request, result: T) = delegate.callOnSuccess(request, result)

    override fun onRequest(request: Request) = delegate.callOnRequest(request)

    override fun onAbort(request: Request, aborted: Boolean, failure: Failure?) = delegate.callOnAbort(request, aborted, failure)

    override fun onRequestOptions(request: Request, options: RequestOptions) = delegate.callOnRequestOptions(request, options)

    override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) = delegate.callOnFinal(manager, requestCode, request, produced)

    override fun onProcessing(request: Request, update: String?) = delegate.callOnProcessing(request, update ?: "")

    /** Hands [data] to the delegate for [callback], which answers the callback it responds to. */
    fun invokeCallback(request: Request, data: Any?, callback: Action.Callback<*>?) {
        if (callback != null) delegate.callOnCallback(request, data, null, callback.responseTo(), callback)
    }

    override fun toString() = "${javaClass.simpleName}($delegate)"
}
