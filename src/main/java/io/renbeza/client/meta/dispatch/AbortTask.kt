/*
 * Marks a still-pending request as aborted and then dispatches a follow-up callback either way. It
 * checks the request's own final flag and the dispatcher's storage, meaning the records map and
 * the requests map keyed by request id. On abort it sets the record to ABORTED, dispatches a
 * RetryAction and returns true; otherwise it dispatches a CompleteAction and returns false.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestState

/**
 * Aborts [request] if it is still pending and not in a final state, then dispatches the follow-up callback.
 */
internal class AbortTask(
    private val request: ClientRequest,
    private val dispatcher: RequestDispatcher<*>,
    private val failure: FailureImpl?
) : () -> Boolean {

    override fun invoke(): Boolean {
        val terminal = request.state.final
        val pending = request.id
        val pendingHead = dispatcher.requests.storage.requests
        val pendingMap = dispatcher.requests.storage.records
        // A record missing from the records map counts as not final, because null != true.
        if (failure != null && !terminal &&
            pendingMap[pending]?.state?.final != true && pendingHead.containsKey(pending)
        ) {
            dispatcher.updateRecord(request, RequestState.ABORTED)
            dispatcher.log?.log(4, "Abort successful: %s -> (%d, %s)", request, failure.detailedCode, failure.message)
            dispatcher.dispatchCallback(request, 320, RetryAction<Any?>(request, dispatcher, failure))
            return true
        }
        if (failure != null) {
            dispatcher.log?.log(5, "Abort unsuccessful: %s -> (%d, %s)", request, failure.detailedCode, failure.message)
        }
        dispatcher.dispatchCallback(request, 320, CompleteAction<Any?>(dispatcher, request))
        return false
    }
}
