package io.renbeza.client.meta.marshalling

import io.renbeza.client.RequestState
import io.renbeza.client.meta.dispatch.ActionRequest
import io.renbeza.client.meta.activity.ResponseMessages
import io.renbeza.client.transaction.TransactionAction

// Maps the request's current message to a stage (0, 2 or 3); the two Int arguments are not used.
// Payments and loyalty transactions are the ones a cancellation can take back; a refund or a
// cancellation in between, or a pending transaction being processed, ends the search.
internal val StageResolver = { request: ActionRequest<out TransactionAction<*>>, ref: Int, state: Int ->
    if (request.state == RequestState.CREATED || request.state == RequestState.NOT_PROCESSED)
        0
    else
        when (request.requestMeta) {
            ResponseMessages.paymentTransaction, ResponseMessages.loyaltyTransaction -> 3
            // In-progress messages reach stage 3 only while the request is PROCESSING. Any other
            // state gives stage 2.
            ResponseMessages.refundTransaction, ResponseMessages.cancelTransaction ->
                if (request.state == RequestState.PROCESSING) 3 else 2
            // A pending message gives stage 2 only in PROCESSING or SUCCEEDED; otherwise it gives
            // 0.
            ResponseMessages.processPendingTransaction ->
                if (request.state == RequestState.PROCESSING || request.state == RequestState.SUCCEEDED) 2 else 0
            else -> 0
        }
}
