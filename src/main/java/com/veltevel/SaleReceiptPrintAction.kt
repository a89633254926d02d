/*
 * Prints a sale receipt as a no-argument action. For a transaction with an id, it first asks
 * ReceiptPrintPolicy for the next print kind. It then passes the lines and totals to
 * MainActivity.printSharedSaleReceipt, along with a RecordReceiptPrintAction built for that same
 * kind. When the policy refuses with a copy-limit or electronic-delivery exception, a compliance
 * dialog is shown and nothing is printed.
 */
package com.veltevel

import com.veltevel.compliance.receipts.ReceiptComplianceDialogs
import com.veltevel.compliance.receipts.ReceiptCopyLimitException
import com.veltevel.compliance.receipts.ReceiptElectronicDeliveryException
import com.veltevel.compliance.receipts.ReceiptPrintKind
import com.veltevel.compliance.receipts.ReceiptPrintPolicy
import com.veltevel.print.ReceiptPrintHelper

internal class SaleReceiptPrintAction(
    private val clientTxnId: String,
    private val activity: MainActivity,
    private val lines: List<ReceiptPrintHelper.ReceiptLine>,
    private val total: Double,
    private val discountTotal: Double,
    private val changeGiven: Double,
    private val paymentMethod: String,
    private val paymentDetailLines: List<Pair<String, String>>,
) : () -> Unit {
    override fun invoke() {
        // A blank id skips the policy lookup and always prints as ORIGINAL, so no copy limit is
        // checked for it.
        if (clientTxnId.isBlank()) {
            printSaleReceipt(
                lines,
                total,
                discountTotal,
                changeGiven,
                paymentMethod,
                paymentDetailLines,
                clientTxnId,
                ReceiptPrintKind.ORIGINAL,
            )
        } else {
            // The try also covers printSaleReceipt, so either exception raised while printing is
            // handled the same way.
            try {
                val kind = ReceiptPrintPolicy.resolveNextPrintKind(activity, clientTxnId)
                printSaleReceipt(
                    lines,
                    total,
                    discountTotal,
                    changeGiven,
                    paymentMethod,
                    paymentDetailLines,
                    clientTxnId,
                    kind,
                )
            } catch (e: ReceiptCopyLimitException) {
                ReceiptComplianceDialogs.showCopyLimitReached(activity)
            } catch (e: ReceiptElectronicDeliveryException) {
                ReceiptComplianceDialogs.showElectronicDeliveryLocked(activity)
            }
        }
    }

    // Prints the receipt and records the print once it has succeeded.
    private fun printSaleReceipt(
        lines: List<ReceiptPrintHelper.ReceiptLine>,
        total: Double,
        discountTotal: Double,
        changeGiven: Double,
        paymentMethod: String,
        paymentDetailLines: List<Pair<String, String>>,
        clientTxnId: String,
        kind: ReceiptPrintKind,
    ) {
        // The kind printed here and the kind recorded afterwards are the same value, so the record
        // matches what was printed.
        activity.printSharedSaleReceipt(
            lines,
            total,
            discountTotal,
            changeGiven,
            paymentMethod,
            kind,
            paymentDetailLines,
            RecordReceiptPrintAction(activity, clientTxnId, kind),
        )
    }
}
