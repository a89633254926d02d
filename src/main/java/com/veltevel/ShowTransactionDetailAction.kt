/*
 * Wraps the activity's detail dialog as a (Transaction) -> Unit callback.
 */
package com.veltevel

import com.veltevel.data.entities.Transaction

internal class ShowTransactionDetailAction(private val activity: TransactionsActivity) : (Transaction) -> Unit {
    override fun invoke(txn: Transaction) {
        activity.showTransactionDetailDialog(txn)
    }
}
