/*
 * Prints the bill for an unpaid table through TableBillPrinter, passing the activity, its till
 * config store and an optional payment engine, then reports the outcome to the user. Successful
 * sends and failures are shown as toasts, while journal-blocked and rate-limited outcomes open
 * compliance dialogs instead.
 */
package com.veltevel

import android.widget.Toast
import com.veltevel.compliance.receipts.ReceiptComplianceDialogs
import com.veltevel.compliance.tables.TableBillPrinter
import com.veltevel.data.kinetic.PaymentEngine
import com.veltevel.data.log.TillToast
import com.veltevel.print.ReceiptPrintHelper

internal suspend fun TablesActivity.printTableBill(
    engine: PaymentEngine?,
    ssuuid: String,
    tableName: String,
    lines: List<ReceiptPrintHelper.ReceiptLine>,
    total: Double,
    discountTotal: Double,
) {
    val outcome = TableBillPrinter.printUnpaidTableBill(
        this,
        tillConfigStore,
        engine,
        ssuuid,
        tableName,
        lines,
        total,
        discountTotal,
    )
    // Four outcomes are handled here; a failure with no message falls back to a generic text, and
    // failures use the longer toast duration.
    when (outcome) {
        TableBillPrinter.BillPrintOutcome.Sent -> TillToast.show(this, "Bill printed", Toast.LENGTH_SHORT)
        is TableBillPrinter.BillPrintOutcome.Failed ->
            TillToast.show(
                this,
                outcome.message ?: "Print failed",
                Toast.LENGTH_LONG,
            )
        TableBillPrinter.BillPrintOutcome.JournalBlocked ->
            ReceiptComplianceDialogs.showTableBillJournalBlocked(this)
        TableBillPrinter.BillPrintOutcome.RateLimited ->
            ReceiptComplianceDialogs.showTableBillRateLimited(this)
    }
}
