/*
 * Tracks one dispatched action request: its identifiers, state, result and statistics, plus an
 * optional observer registered with an ActivityTracker and a timeout posted on MainHandler.
 * observe registers the observer and, only if the tracker accepts it, schedules a delayed detach.
 * resume marks the request disposed, keeps the result only if it is a FailureImpl, and detaches.
 * detach clears and releases the timeout and then the observer. snapshot copies the fields into a
 * ProcessedRequest.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.RequestState
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.requestIdString
import io.renbeza.client.meta.util.Disposable
import io.renbeza.client.meta.util.formatDefault
import java.util.Objects
import java.util.concurrent.TimeUnit

internal class ActionRequest<A : Action<*>>(
        val requestId: MessageRecord,
        transactionRequestId: String?,
        processor: PaymentProcessor?,
        val requestCode: Long?,
        val retries: Int?,
        val state: RequestState,
        val duration: Long?,
        val descriptor: ActionMeta<out A>,
        var result: Any? = null,
        val actionStats: ActionStats,
        val waitStats: CallbackStatistics,
        val execStats: CallbackStatistics,
        val callStats: CallbackStatistics
) : Disposable {

    val actionName = requestId.name

    /**
     * Without a given id, this falls back to the requestId of a Transaction found in result at
     * construction time; later changes to result do not update it.
     */
    val transactionRequestId = transactionRequestId ?: findTransaction()?.requestId

    /**
     * Same fallback as transactionRequestId, here through the found transaction's acquirer.
     */
    val processor = processor ?: findTransaction()?.acquirer?.processor

    val createdMillis = System.currentTimeMillis()

    var observer: ((tracked: Boolean?, transaction: Boolean, limbo: Boolean) -> Boolean)? = null

    override var disposed = false

    private var pendingTimeout: Runnable? = null

    val isLinked get() = requestId.chunk != null

    /**
     * result may be a Transaction itself or a FailureImpl carrying one; any other result yields
     * null.
     */
    internal fun findTransaction() = (result as? Transaction)
            ?: (result as? FailureImpl)?.get(Transaction::class.java)

    val requestMeta get() = requestId.messageId

    /**
     * Only a FailureImpl result reaches the snapshot; any other result is passed as null.
     */
    fun snapshot(cancellable: ProcessingPolicy? = null) = ProcessedRequest<A>(requestId, transactionRequestId, processor,
            requestCode, retries, createdMillis, duration, state, result as? FailureImpl, actionStats, waitStats, execStats, callStats, cancellable)

    fun resume(resumedMonitor: ActivityTracker, emit: Boolean = false) = apply {
        disposed = true
        // After this, findTransaction and session can only find values held by a FailureImpl.
        result = result as? FailureImpl
        detach(resumedMonitor, emit)
    }

    fun observe(observer: ((Boolean?, Boolean, Boolean) -> Boolean), tracker: ActivityTracker, deadline: Long? = null) {
        this.observer = observer
        // The timeout is posted only when the tracker accepted the observer; otherwise
        // pendingTimeout stays null.
        pendingTimeout = if (tracker.addObserver(observer))
            MainHandler.postDelayed(deadline, null, "rt:$requestId") {
                // When the timeout fires, pendingTimeout is still set because detach has not run
                // yet, so it emits unless the request was disposed meanwhile.
                detach(tracker, pendingTimeout != null && !disposed)
            }
            else null
    }

    /**
     * Each field is nulled before it is cancelled or removed, so a second call does nothing.
     */
    private fun detach(resumedMonitor: ActivityTracker, emit: Boolean) {
        pendingTimeout?.let {
            pendingTimeout = null
            MainHandler.cancel(it)
        }
        observer?.let {
            observer = null
            resumedMonitor.removeObserver(it, emit)
        }
    }

    val session get() = (result as? FailureImpl)?.codes

    /**
     * The age is truncated to whole units: created 90000 ms ago gives 1 minute, so isOlderThan(1,
     * MINUTES) is true and isOlderThan(2, MINUTES) is false.
     */
    fun isOlderThan(maxAge: Long, unit: TimeUnit) = unit.convert(System.currentTimeMillis() - createdMillis, TimeUnit.MILLISECONDS) >= maxAge

    /**
     * result, observer and statistics play no part; hashCode hashes the same three values.
     */
    override fun equals(other: Any?) = other is ActionRequest<*>
            && (this === other
            || requestId == other.requestId
            && requestId.messageId == other.requestId.messageId
            && state == other.state)

    override fun hashCode() = Objects.hash(requestId, requestId.messageId, state)

    override fun toString(): String {
        // The transaction request id is shown only when it differs from requestId's string form;
        // the last argument flags final states other than SUCCEEDED, and COMPLETED with a session.
        return formatDefault(this, arrayOf(state, requestCode, requestId,
                transactionRequestId.takeIf { it != requestId.requestIdString() }, null,
                requestId.messageId, createdMillis, observer?.let { true }),
                state.final && state != RequestState.SUCCEEDED || (state == RequestState.COMPLETED && session != null))
    }
}
