/*
 * Reprints the receipt of a stored transaction and reports the result as a PrintOutcome. For
 * Norway venues, ReceiptPrintPolicy first picks the print kind and can stop the print with a
 * copy-limit or electronic-only outcome; other venues always print an ORIGINAL. Lines come from
 * the stored items JSON, with a summary line as fallback for tab settlements. Totals, payment
 * label and card rows are then passed to ReceiptPrintHelper.executePrint, whose callbacks record
 * the print and report the outcome. handleOutcome turns any outcome into a toast or compliance
 * dialog.
 */
package com.veltevel.compliance.receipts

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.veltevel.R
import com.veltevel.compliance.ComplianceGate
import com.veltevel.data.entities.Transaction
import com.veltevel.data.kinetic.PaymentEngine
import com.veltevel.data.log.TillToast
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.print.CardPaymentSlipParser
import com.veltevel.print.ReceiptPrintHelper
import kotlin.math.abs

object TransactionReceiptPrinter {

    /**
     * Four cases, all matched by the exhaustive when in handleOutcome, so a new case must be
     * handled there.
     */
    sealed class PrintOutcome {
        data object Sent : PrintOutcome()
        data class Failed(val message: String?) : PrintOutcome()
        /** No further paper copies of this receipt may be printed. */
        data object CopyLimitReached : PrintOutcome()
        /** This receipt may only be delivered electronically. */
        data object ElectronicDeliveryLocked : PrintOutcome()
    }

    /**
     * Sent shows a short toast and Failed a long toast with its message, or "?" when null; the two
     * compliance cases open dialogs instead.
     */
    fun handleOutcome(activity: AppCompatActivity, outcome: PrintOutcome) {
        when (outcome) {
            PrintOutcome.Sent -> TillToast.show(activity, R.string.txn_detail_print_sent, Toast.LENGTH_SHORT)
            is PrintOutcome.Failed -> TillToast.show(
                activity,
                activity.getString(
                    R.string.txn_detail_print_failed,
                    outcome.message ?: "?",
                ),
                Toast.LENGTH_LONG,
            )
            PrintOutcome.CopyLimitReached ->
                ReceiptComplianceDialogs.showCopyLimitReached(activity)
            PrintOutcome.ElectronicDeliveryLocked ->
                ReceiptComplianceDialogs.showElectronicDeliveryLocked(activity)
        }
    }

    /**
     * Prints a stored [txn] and reports the result through [onOutcome].
     */
    suspend fun print(
        context: Context,
        tillConfigStore: TillConfigStore,
        paymentEngine: PaymentEngine?,
        txn: Transaction,
        onOutcome: (PrintOutcome) -> Unit,
    ) {
        // This check alone decides whether copy limits and electronic-only rules apply to this
        // print.
        val norway = ComplianceGate.isNorwayVenue(context)
        val printKind = if (norway) {
            try {
                // Either exception reports its outcome and returns before any receipt lines are
                // built.
                ReceiptPrintPolicy.resolveNextPrintKind(context, txn.clientTxnId)
            } catch (_: ReceiptCopyLimitException) {
                onOutcome(PrintOutcome.CopyLimitReached)
                return
            } catch (_: ReceiptElectronicDeliveryException) {
                onOutcome(PrintOutcome.ElectronicDeliveryLocked)
                return
            }
        } else {
            ReceiptPrintKind.ORIGINAL
        }
        // A tab settlement without stored line items prints a single summary line.
        var lines = ReceiptPrintHelper.receiptLinesFromItemsJson(txn.itemsJson)
        if (lines.isEmpty()) {
            // Only tab settlements get the fallback, and only when the total's magnitude exceeds
            // 0.001; a total of -12.50 yields a summary for 12.50.
            val isManualRevenue = txn.transactionKind == "tab_settlement"
            if (isManualRevenue && abs(txn.total) > 0.001) {
                lines = ReceiptPrintHelper.receiptLinesTabSettlementSummary(abs(txn.total))
            }
        }
        // Also reached by a tab settlement whose total is zero, which stays without lines.
        if (lines.isEmpty()) {
            onOutcome(PrintOutcome.Failed(context.getString(R.string.txn_detail_print_no_lines)))
            return
        }
        val receiptNo = ComplianceReceiptHeaders.journalSequenceForClientTxn(context, txn.clientTxnId)
        val totalDiscountFromItems = lines.sumOf { it.discountAmount }
        val itemsLineSum = lines.sumOf { it.lineTotal }
        // The stored total wins when non-zero; otherwise the line totals are used.
        val resolvedTotal = when {
            // Unlike the summary, this keeps the sign; with a total of 0.0 and line totals 5.00
            // and 3.00, the result is 8.00.
            kotlin.math.abs(txn.total) > 0.001 -> txn.total
            else -> itemsLineSum
        }
        val resolvedTotalDiscount = totalDiscountFromItems
        // Lowercases then capitalises the first character, so "CARD" becomes "Card".
        val paymentLabel = txn.paymentMethod.lowercase().replaceFirstChar { it.uppercaseChar() }
        // Card detail rows are rebuilt from the stored payments and reference.
        val paymentRows = CardPaymentSlipParser.paymentDetailRows(
            tillConfigStore,
            tillConfigStore.resolveCardPaymentIntegration(),
            txn.paymentsJson,
            txn.reference,
        )
        ReceiptPrintHelper.executePrint(
            context = context,
            tillConfigStore = tillConfigStore,
            paymentEngine = paymentEngine,
            lines = lines,
            total = resolvedTotal,
            discountTotal = resolvedTotalDiscount,
            changeGiven = txn.changeGiven,
            paymentMethod = paymentLabel,
            printKind = printKind,
            journalSequence = receiptNo,
            paymentDetailLines = paymentRows,
            onPrinted = {
                if (ComplianceGate.isNorwayVenue(context)) {
                    // Runs only from onPrinted, not onResult, and rechecks the venue when the
                    // callback fires; it records the printKind resolved above against the same
                    // clientTxnId.
                    ReceiptPrintPolicy.recordSuccessfulPrint(context, txn.clientTxnId, printKind)
                }
            },
            onResult = { sent, err ->
                onOutcome(
                    if (sent) PrintOutcome.Sent
                    else PrintOutcome.Failed(err),
                )
            },
        )
    }
}
