/*
 * Function object that, when invoked, records a successful receipt print for its transaction id
 * and print kind through the receipt print policy.
 */
package com.veltevel

import com.veltevel.compliance.receipts.ReceiptPrintKind
import com.veltevel.compliance.receipts.ReceiptPrintPolicy

internal class CustomerCopyPrintAction(
    private val activity: MainActivity,
    private val clientTxnId: String,
    private val kind: ReceiptPrintKind,
) : () -> Unit {
    override fun invoke() {
        ReceiptPrintPolicy.recordSuccessfulPrint(
            activity,
            clientTxnId,
            kind,
        )
    }
}
