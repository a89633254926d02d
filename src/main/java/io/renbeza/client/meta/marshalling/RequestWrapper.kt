/*
 * Builds a callback factory. Whatever response callback it is given, it returns a new
 * AmountRequest for the stored request, driven by a RequestWrapperCallback that holds the same
 * request, the seven-argument callback and the parameter.
 */
package io.renbeza.client.meta.marshalling

import android.os.PersistableBundle
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.dispatch.ActionMeta
import io.renbeza.client.meta.dispatch.ClientRequest
import io.renbeza.client.meta.dispatch.ResponseCallback

internal class RequestWrapper(
    private val request: ClientRequest,
    private val callback: (Request, MessageRecord, Any?, ActionMeta.Param?, PersistableBundle?, Any?, Boolean) -> Int?,
    private val param: ActionMeta.Param
) : (ResponseCallback<Amount?>?) -> ResponseCallback<Amount?> {
    // The given callback is replaced by a new one, not wrapped.
    override fun invoke(previous: ResponseCallback<Amount?>?): ResponseCallback<Amount?> {
        // The request goes to both AmountRequest and the wrapper callback.
        return AmountRequest(request, RequestWrapperCallback(request, callback, param))
    }
}
