/*
 * Builds an X report for a today, yesterday or this-week range and sends it to the first available
 * output. The sales snapshot is computed on the IO dispatcher, then laid out as ordered
 * label/value rows. The rows go to the ESC/POS receipt printer if one is configured, otherwise to
 * the card terminal through the payment engine, otherwise a toast reports that there is no
 * printer.
 */
package com.veltevel

import android.widget.Toast
import com.veltevel.data.log.TillToast
import com.veltevel.print.EpsonEscPosPrinter
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.xReportPrint(range: MainActivity.XReportRange, host: String, port: Int) {
    // Only the snapshot query leaves the caller's dispatcher; the formatting and printing below
    // run in the calling context.
    val snapshot = withContext(Dispatchers.IO) { buildXReportSnapshot(range) }
    fun addAmount(rows: MutableList<Pair<String, String>>, label: String, amount: Double) {
        rows.add(label to fmt(amount))
    }
    fun addQty(rows: MutableList<Pair<String, String>>, label: String, qty: Int) {
        rows.add(label to qty.toString())
    }

    // The timestamp records when the report was printed, not the range it covers; the UK locale
    // puts the day before the month.
    val printed = SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.UK).format(java.util.Date())
    // This when is exhaustive, so adding an XReportRange constant means adding a label here.
    val rangeLabel = when (range) {
        MainActivity.XReportRange.TODAY -> getString(R.string.manager_x_report_range_today)
        MainActivity.XReportRange.YESTERDAY -> getString(R.string.manager_x_report_range_yesterday)
        MainActivity.XReportRange.THIS_WEEK -> getString(R.string.manager_x_report_range_this_week)
    }
    val rows = mutableListOf<Pair<String, String>>()
    rows.add("Printed" to printed)
    rows.add("Range" to rangeLabel)
    // An empty label/value pair acts as a blank spacer line between sections.
    rows.add("" to "")
    addAmount(rows, "Gross Sales", snapshot.grossSales)
    addAmount(rows, "Returns (info)", snapshot.returns)
    addAmount(rows, "Discounts Done", snapshot.discountsDone)
    addAmount(rows, "Sales After Discounts", snapshot.salesAfterDiscounts)
    rows.add("" to "")
    addAmount(rows, "VAT Collected", snapshot.vatCollected)
    addAmount(rows, "Net Sales (After TAX)", snapshot.netSalesAfterTax)
    addQty(rows, "Qty Sales", snapshot.qtySales)
    rows.add("" to "")
    addAmount(rows, "Tables Sales", snapshot.tableSales)
    addAmount(rows, "Table Payments", snapshot.tablePayments)
    addAmount(rows, "Table Balance", snapshot.tableBalance)
    rows.add("" to "")
    rows.add("Payments" to "")
    addAmount(rows, "Cash", snapshot.cashPayments)
    addAmount(rows, "Card", snapshot.cardPayments)
    addAmount(rows, "Table Balance", snapshot.tableBalance)
    addAmount(rows, "Total Payments", snapshot.totalPayments)
    // The section and its heading appear only when groups exist, with one amount row per group in
    // the snapshot's order.
    if (snapshot.masterGroupTotals.isNotEmpty()) {
        rows.add("" to "")
        rows.add("Master Group Totals Sales" to "")
        snapshot.masterGroupTotals.forEach { (label, amount) ->
            addAmount(rows, label, amount)
        }
    }

    if (tillConfigStore.hasEscPosReceiptOutput()) {
        // This path shows no toast here; XReportPrintHandler receives the print outcome.
        EpsonEscPosPrinter.forTill(this, tillConfigStore, host, port).printLeftRightReport("X REPORT", rows, XReportPrintHandler(this))
        return
    }
    if (tillConfigStore.isCardTerminal && paymentEngine != null) {
        try {
            paymentEngine?.print(buildKineticXReportPayload("X REPORT", rows))
            TillToast.show(this, getString(R.string.manager_x_report_done), Toast.LENGTH_SHORT)
        } catch (e: Exception) {
            // Failures fall back to "?" when the exception carries no message.
            TillToast.show(this, getString(R.string.manager_x_report_failed, e.message ?: "?"), Toast.LENGTH_LONG)
        }
        return
    }
    TillToast.show(this, R.string.manager_drawer_no_printer, Toast.LENGTH_LONG)
}
