/*
 * Wraps a ClientRequest and a caller's callback in a ResponseCallback that expects an `Amount`
 * body. It passes 200 and a 15000 timeout to the base class, and it can also be handed out
 * wherever an Action.Callback for a nullable Amount is needed.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.dispatch.ClientRequest
import io.renbeza.client.meta.dispatch.ResponseCallback

internal class AmountRequest(
        request: ClientRequest, callback: (ResponseCallback<Amount?>?, Request?, Envelope?, Amount?, Any?, Boolean) -> Int
) : ResponseCallback<Amount?>(Amount::class.java, 200, timeout = 15000,
        request = request,
        callback = callback), Action.Callback<Amount?>
