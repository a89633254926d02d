/*
 * Wraps generic transaction actions in typed adapters. When an action is an ActionDelegate, its
 * reported type picks the matching adapter class; any other action is returned unchanged. The
 * factory also holds the shared constants the adapters use for a missing request id and an unknown
 * amount.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.Action
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Manager
import io.renbeza.client.domain.Amount
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TransactionAction

object TransactionFactory {

    /**
     * GetReceiptAction and GetTransactionAction use this text as their requestId when the first
     * argument is absent.
     */
    const val MISSING_REQUEST_ID = "missing transaction request id"

    /**
     * For example, a delegate whose type is RefundTransaction returns a RefundTransactionAction
     * that wraps it. A delegate whose type is not listed returns null, and a non-delegate action
     * comes back as the same object.
     */
    fun wrapAction(action: TransactionAction<*>, manager: Manager<TransactionAction<*>>): TransactionAction<*>? {
        return when (action) {
            is ActionDelegate -> {
                // The cast only changes the generic view of the manager, so its type can be
                // queried as an Action manager.
                @Suppress("UNCHECKED_CAST")
                when (action.type(manager as Manager<Action<*>>)) {
                    PaymentTransaction::class.java -> PaymentTransactionAction(action)
                    LoyaltyTransaction::class.java -> LoyaltyTransactionAction(action)
                    RefundTransaction::class.java -> RefundTransactionAction(action)
                    GetTransaction::class.java -> GetTransactionAction(action)
                    GetReceipt::class.java -> GetReceiptAction(action)
                    GetTransactions::class.java -> GetTransactionsAction(action)
                    GetBatches::class.java -> GetBatchesAction(action)
                    CancelTransaction::class.java -> CancelTransactionAction(action)
                    ProcessPendingTransaction::class.java -> ProcessPendingTransactionAction(action)
                    else -> null
                }
            }
            else -> action
        }
    }

    /**
     * The getter always returns the one shared instance; it does not create a new Amount on each
     * access.
     */
    val unknownAmount: Amount
        get() = UNKNOWN_AMOUNT

    /**
     * The value is -1 in DKK, and LoyaltyTransactionAction reports it when its amount argument is
     * missing.
     */
    private val UNKNOWN_AMOUNT = Amount(-1, "DKK")
}
