/*
 * Deferred callback that records a successful receipt print of the given kind for a transaction.
 */
package com.veltevel

import com.veltevel.compliance.receipts.ReceiptPrintKind
import com.veltevel.compliance.receipts.ReceiptPrintPolicy

internal class RecordReceiptPrintAction(
    private val activity: MainActivity,
    private val clientTxnId: String,
    private val kind: ReceiptPrintKind,
) : () -> Unit {
    override fun invoke() {
        // Uses the kind fixed at construction, not a freshly resolved one.
        ReceiptPrintPolicy.recordSuccessfulPrint(activity, clientTxnId, kind)
    }
}
