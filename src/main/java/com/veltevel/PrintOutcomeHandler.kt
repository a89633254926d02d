/*
 * Adapts receipt print outcomes into a plain callback that passes each outcome to
 * TransactionReceiptPrinter.handleOutcome on the activity's UI thread.
 */
package com.veltevel

import com.veltevel.compliance.receipts.TransactionReceiptPrinter

internal class PrintOutcomeHandler(private val activity: TransactionsActivity) : (TransactionReceiptPrinter.PrintOutcome) -> Unit {
    override fun invoke(outcome: TransactionReceiptPrinter.PrintOutcome) {
        activity.runOnUiThread {
            TransactionReceiptPrinter.handleOutcome(activity, outcome)
        }
    }
}
