/*
 * Helpers for TransactionManager and stored transactions. The request and submit helpers pass the
 * manager through cast and forward their arguments. createManager wraps a filtered registry in a
 * TransactionRequestManager. The state helpers map a TransactionState to a BatchStatus and copy a
 * StoredTransaction and its receipt with a new state, returning null or already-matching inputs as
 * they are.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.meta.dispatch.BlockingAction
import io.renbeza.client.meta.dispatch.ProcessedRequest
import io.renbeza.client.meta.dispatch.ProcessingPolicy
import io.renbeza.client.meta.dispatch.RequestRegistry
import io.renbeza.client.meta.dispatch.cast
import io.renbeza.client.meta.format2.BatchStatus
import io.renbeza.client.meta.terminal.ReceiptImpl
import io.renbeza.client.meta.terminal.StoredTransaction
import io.renbeza.client.transaction.RequestHandlerOnTransactionRequestOptions
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionManager

val seedA = -1151858325
val seedB = -646680151

/**
 * The action must be both a BlockingAction and a TransactionAction with the same result type R;
 * timeout defaults to 30000.
 */
fun <A, R> TransactionManager.createRequestOrDefault(
    requestCode: Long?,
    process: Boolean?,
    action: A,
    timeout: Long = 30000L,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Request where A : BlockingAction<R>, A : TransactionAction<R> {
    return cast(this).request(action, requestCode, process, timeout, options)
}

/**
 * Forwards to submit and returns its Boolean; unlike the request helper, it takes no timeout or
 * process flag.
 */
fun <A : TransactionAction<*>> TransactionManager.canExecute(
    requestCode: Long?,
    action: A,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Boolean {
    return cast(this).submit(action, requestCode, options)
}

/**
 * Only these four states map directly; any other state becomes PROCESSING.
 */
fun TransactionState.toBatchStatus(): BatchStatus =
    when (this) {
        TransactionStates.COMPLETED -> BatchStatus.COMPLETED
        TransactionStates.DECLINED -> BatchStatus.DECLINED
        TransactionStates.CANCELLED -> BatchStatus.CANCELLED
        TransactionStates.FAILED -> BatchStatus.FAILED
        else -> BatchStatus.PROCESSING
    }

internal fun createManager(requests: RequestRegistry<Action<*>>): TransactionManager {
    val client = requests.client
    return TransactionRequestManager(
        requests.withFilter(TransactionAction::class.java, "txn",
            object : ProcessingPolicy {
                // On each accept, the policy reads client.transactionManager instead of capturing
                // the manager built here, so that manager must be a TransactionRequestManager or
                // the cast throws.
                override fun accept(requestStream: ProcessedRequest<*>, terminalState: Long) =
                    (cast(client.transactionManager) as TransactionRequestManager).accept(requestStream, terminalState)
            }
        )
    )
}

/**
 * Returns the same instance if the receipt is null or already in that state; otherwise it copies
 * every field and rebuilds data with the mapped status, so CANCELLED gives BatchStatus.CANCELLED.
 */
fun ReceiptImpl?.withNewState(state: TransactionState): ReceiptImpl? {
    val old = this
    return when {
        old == null || old.state == state -> old
        else -> ReceiptImpl(
            old.requestId,
            old.entity,
            old.acquirer,
            old.store,
            old.scheme,
            old.receiptToken,
            old.data.copyWith(state.toBatchStatus()),
            old.receiptTemplateId,
            old.template,
            old.posData
        )
    }
}

/**
 * Same as copyWithState.
 */
fun StoredTransaction?.withState(state: TransactionState): StoredTransaction? {
    return copyWithState(state)
}

/**
 * Uses the same rule: null or same state returns the input. The copy sets the state and passes it
 * into the nested receipt, so both agree; for example, a COMPLETED record given DECLINED gets
 * receipt status DECLINED.
 */
fun StoredTransaction?.copyWithState(state: TransactionState): StoredTransaction? {
    val old = this
    return when {
        old == null || state == old.state -> old
        else -> StoredTransaction(
            old.integratorId,
            old.entity,
            old.acquirer,
            old.requestId,
            old.posReferenceNumber,
            old.terminalId,
            old.batchNumber,
            old.batchType,
            old.auditNumber,
            old.storeId,
            old.store,
            old.aid,
            old.partialPan,
            old.par,
            old.date,
            old.cardToken,
            old.cardStored,
            old.loyaltyToken,
            old.receiptToken,
            old.scheme,
            old.type,
            state,
            old.amount,
            old.surcharge,
            old.tip,
            old.cvm,
            old.receipt.withNewState(state),
            old.posData,
            old.diagnosticMessage
        )
    }
}
