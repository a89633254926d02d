/*
 * Prints a proforma bill for an unpaid table and, at Norway venues, records table openings and
 * bill prints as system events in the electronic journal. Printing is limited per table through a
 * shared map of last print times. At Norway venues the journal entry is written before printing,
 * and a null journal result stops the print. The printer's callback is turned into the suspend
 * function's outcome.
 */
package com.veltevel.compliance.tables

import android.content.Context
import com.veltevel.compliance.ComplianceGate
import com.veltevel.compliance.journal.ElectronicJournalService
import com.veltevel.compliance.receipts.ReceiptPrintKind
import com.veltevel.data.kinetic.PaymentEngine
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.print.ReceiptPrintHelper
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Bordsregning til skrivare (`ReceiptPrintKind.PROFORMA`) med enkel anti-spam og NO-loggføring i EJ.
 */
object TableBillPrinter {

    /**
     * Minimum gap in milliseconds between two bill prints for the same table key.
     */
    private const val MIN_PRINT_INTERVAL_MS = 2_500L
    /**
     * Shared by all callers in the process and keyed like `key` below. It is written only after
     * the journal step passes, so attempts that are rate-limited or journal-blocked do not restart
     * the interval.
     */
    private val lastLoggedPrintAtMs = ConcurrentHashMap<String, Long>()

    sealed class BillPrintOutcome {
        data object Sent : BillPrintOutcome()
        data object RateLimited : BillPrintOutcome()
        data object JournalBlocked : BillPrintOutcome()
        data class Failed(val message: String?) : BillPrintOutcome()
    }

    suspend fun logTableOpen(context: Context, ssuuid: String, tableName: String) {
        if (!ComplianceGate.isNorwayVenue(context)) return
        ElectronicJournalService.getInstance(context).appendSystemEvent(
            eventType = "TABLE_OPEN",
            description = "Table opened name=$tableName ssuuid=$ssuuid",
            receiptNo = "TAB-OPEN-$ssuuid",
        )
    }

    suspend fun printUnpaidTableBill(
        context: Context,
        tillConfigStore: TillConfigStore,
        paymentEngine: PaymentEngine?,
        tableId: String,
        tableName: String,
        lines: List<ReceiptPrintHelper.ReceiptLine>,
        total: Double,
        discountTotal: Double,
    ): BillPrintOutcome {
        // A blank table id falls back to the table name, so such tables are rate-limited by name.
        val key = tableId.ifBlank { tableName }
        val now = System.currentTimeMillis()
        val prev = lastLoggedPrintAtMs[key] ?: 0L
        // A missing key gives 0, so a first print always passes. With prev 10_000 and now 12_000,
        // the gap of 2_000 is under 2_500, giving RateLimited.
        if (now - prev < MIN_PRINT_INTERVAL_MS) {
            return BillPrintOutcome.RateLimited
        }
        val gate = ComplianceGate.isNorwayVenue(context)
        if (gate) {
            val e = ElectronicJournalService.getInstance(context).appendSystemEvent(
                eventType = "TABLE_BILL_PRINT",
                description = "Proforma table bill table=$tableName ssuuid=$tableId lines=${lines.size}",
                amount = String.format(Locale.US, "%.2f", total),
                receiptNo = "TAB-BILL-$tableId-$now",
            )
            // No timestamp is stored here, so a retry is not rate-limited.
            if (e == null) return BillPrintOutcome.JournalBlocked
        }
        // This is set before printing, so a failed print still counts toward the interval.
        lastLoggedPrintAtMs[key] = now
        return suspendCancellableCoroutine { cont ->
            ReceiptPrintHelper.executePrint(
                context = context,
                tillConfigStore = tillConfigStore,
                paymentEngine = paymentEngine,
                lines = lines,
                total = total,
                discountTotal = discountTotal,
                changeGiven = 0.0,
                tableNumber = "Table: $tableName",
                paymentMethod = "",
                printKind = ReceiptPrintKind.PROFORMA,
                onResult = { ok, msg ->
                    if (cont.isActive) {
                        // The isActive check keeps a cancelled coroutine from being resumed.
                        cont.resume(if (ok) BillPrintOutcome.Sent else BillPrintOutcome.Failed(msg))
                    }
                },
            )
        }
    }
}
