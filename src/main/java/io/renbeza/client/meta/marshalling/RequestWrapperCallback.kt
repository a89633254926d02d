package io.renbeza.client.meta.marshalling

import android.os.PersistableBundle
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.dispatch.ActionMeta
import io.renbeza.client.meta.dispatch.ClientRequest
import io.renbeza.client.meta.dispatch.ResponseCallback

/**
 * Hands the amount an [AmountRequest] is answered with on to the dispatcher's message callback,
 * as the reply to the message that asked for it, with the [param] of that callback.
 */
internal class RequestWrapperCallback(
    private val request: ClientRequest,
    private val callback: (Request, MessageRecord, Any?, ActionMeta.Param?, PersistableBundle?, Any?, Boolean) -> Int?,
    private val param: ActionMeta.Param
) : (ResponseCallback<Amount?>?, Request?, Envelope?, Amount?, Any?, Boolean) -> Int {

    override fun invoke(self: ResponseCallback<Amount?>?, request: Request?, message: Envelope?, amount: Amount?, failure: Any?, retry: Boolean): Int =
        callback(request ?: this.request, message?.requestId ?: self?.requestId ?: this.request.requestId, amount, param, message?.posData, failure, retry) ?: 0
}
