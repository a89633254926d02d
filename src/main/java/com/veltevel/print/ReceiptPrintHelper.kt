/*
 * Turns sale lines into a printed receipt and sends it to one of two outputs. executePrint builds
 * header lines from ReceiptHeaderComposer, plus an optional table line, and footer lines from the
 * till config. When neither the Sunmi inner printer nor a LAN host is set, it sends a JSON command
 * list to the PaymentEngine. Otherwise it builds an EpsonEscPosPrinter.Receipt and hands it to the
 * printer made by EpsonEscPosPrinter.forTill. receiptLinesFromItemsJson and
 * receiptLinesTabSettlementSummary build the ReceiptLine input, and each builder stamps its own
 * date, time and TXN reference from the clock at build time.
 */
package com.veltevel.print

import android.content.Context

import com.veltevel.compliance.receipts.ReceiptHeaderComposer
import com.veltevel.compliance.receipts.ReceiptPrintKind
import com.veltevel.data.api.TransactionLineFields
import com.veltevel.data.entities.displayLabel
import com.veltevel.data.entities.readConfiguratorSelections
import com.veltevel.data.kinetic.PaymentEngine
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.ui.TaxInclusive
import com.veltevel.ui.VenueCurrencyFormat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object ReceiptPrintHelper {
    /**
     * Till-side line model; buildLanReceipt and buildKineticPayload each map it to their own
     * layout and apply different name truncation.
     */
    data class ReceiptLine(
        val productName: String,
        val variationDesc: String = "",
        val quantity: Int,
        val unitPrice: Double,
        val lineTotal: Double,
        val discountAmount: Double = 0.0,
        val taxRate: Double = 0.0,
        val sectionHeader: String? = null,
        val condimentLines: List<String> = emptyList(),
    ) {
        /**
         * For example, "Latte" with variation "Large" gives "Latte (Large)", while a blank
         * variation leaves just "Latte".
         */
        val displayName: String
            get() = if (variationDesc.isNotBlank()) "$productName ($variationDesc)" else productName
    }

    /**
     * Each path calls onResult once. onPrinted runs only on success, and always before onResult.
     */
    fun executePrint(
        context: Context,
        tillConfigStore: TillConfigStore,
        paymentEngine: PaymentEngine?,
        lines: List<ReceiptLine>,
        total: Double,
        discountTotal: Double,
        changeGiven: Double,
        paymentMethod: String,
        printKind: ReceiptPrintKind = ReceiptPrintKind.ORIGINAL,
        journalSequence: Long? = null,
        paymentDetailLines: List<Pair<String, String>> = emptyList(),
        tableNumber: String? = null,
        onPrinted: () -> Unit = {},
        onResult: (Boolean, String?) -> Unit,
    ) {
        val receiptHost = tillConfigStore.resolveReceiptPrinterHost()
        // A USB printer is given port 0 in place of the configured network port.
        val receiptPort = if (tillConfigStore.isAssignedUsbPrinter) 0 else tillConfigStore.assignedPrinterPort
        // The table number, when given, goes after the composer's lines as a bold, centred line.
        val headerLines = ReceiptHeaderComposer.escPosHeaderLines(
            context,
            tillConfigStore,
            printKind = printKind,
            journalSequence = journalSequence,
        ) + listOfNotNull(tableNumber?.let { EpsonEscPosPrinter.ReceiptHeaderLine(it, true, "center") })
        val footerLines = tillConfigStore.receiptFooter.map {
            EpsonEscPosPrinter.ReceiptHeaderLine(it.text, it.bold, it.alignment)
        }
        // Any non-blank host counts as a LAN printer, whatever the inner-printer setting.
        val useLanPrinter = !receiptHost.isNullOrBlank()
        // The PaymentEngine route is taken only when both other outputs are absent. With the inner
        // printer enabled and no host, control falls through to forTill with a blank host.
        if (!tillConfigStore.shouldUseSunmiInnerPrinter() && !useLanPrinter) {
            if (paymentEngine != null) {
                val payload = buildKineticPayload(
                    context,
                    lines,
                    total,
                    discountTotal,
                    changeGiven,
                    paymentMethod,
                    headerLines,
                    footerLines,
                    paymentDetailLines,
                )
                // Success is reported as soon as print returns; nothing here waits for a printer
                // outcome.
                paymentEngine.print(payload)
                onPrinted()
                onResult(true, null)
                return
            }
            // Fails without printing when there is neither a printer nor a PaymentEngine.
            onResult(false, "No receipt printer configured. Set in Manager \u2192 Sync.")
            return
        }

        val receipt = buildLanReceipt(
            lines,
            total,
            discountTotal,
            changeGiven,
            paymentMethod,
            headerLines,
            footerLines,
            paymentDetailLines,
        )
        val printer = EpsonEscPosPrinter.forTill(
            context = context,
            store = tillConfigStore,
            host = receiptHost,
            port = receiptPort,
        )
        // Success and error come back through the printer's callback, so onResult may run after
        // executePrint has returned.
        printer.printReceipt(receipt) { ok, err ->
            if (ok) onPrinted()
            onResult(ok, err)
        }
    }

    /**
     * Any parse exception discards the whole list, not just the bad item. Array entries that are
     * not objects are skipped.
     */
    fun receiptLinesFromItemsJson(itemsJson: String): List<ReceiptLine> {
        return try {
            val arr = JSONArray(itemsJson)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // A missing or blank product name prints as "Item".
                val name = o.optString("product_name", "").ifBlank { "Item" }
                val variation = TransactionLineFields.variationLabel(o)
                val qty = o.optInt("quantity", 1)
                val price = o.optDouble("unit_price", 0.0)
                val discount = o.optDouble("discount_amount", 0.0)
                // An explicit line_total is used as stored. Otherwise it is derived: for example,
                // quantity 2 at 3.5 with discount 1 gives 7.0 - 1 = 6.0.
                val lineTotal = if (o.has("line_total")) {
                    o.optDouble("line_total", 0.0)
                } else {
                    (qty * price).toDouble() - discount
                }
                val taxRate = o.optDouble("tax_rate", 0.0)
                // Configurator selections become indented detail lines, with blank labels dropped.
                val condimentLines = o.readConfiguratorSelections()
                    .map { it.displayLabel() }
                    .filter { it.isNotBlank() }
                ReceiptLine(
                    productName = name,
                    variationDesc = variation,
                    quantity = qty,
                    unitPrice = price,
                    lineTotal = lineTotal,
                    discountAmount = discount,
                    taxRate = taxRate,
                    condimentLines = condimentLines,
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Single summary line for a tab settlement; empty when the total is not positive. */
    fun receiptLinesTabSettlementSummary(
        total: Double,
        subtitle: String = "Table payment (balance)",
    ): List<ReceiptLine> {
        // A zero or negative total yields no lines at all.
        if (total <= 0) return emptyList()
        return listOf(
            ReceiptLine(
                productName = subtitle,
                variationDesc = "",
                quantity = 1,
                unitPrice = total,
                lineTotal = total,
                discountAmount = 0.0,
                taxRate = 0.0,
            ),
        )
    }

    /**
     * The subtotal is summed from the line totals, while total and discountTotal are passed
     * through unchanged, so they need not agree.
     */
    fun buildLanReceipt(
        lines: List<ReceiptLine>,
        total: Double,
        discountTotal: Double,
        changeGiven: Double,
        paymentMethod: String,
        headerLines: List<EpsonEscPosPrinter.ReceiptHeaderLine> = emptyList(),
        footerLines: List<EpsonEscPosPrinter.ReceiptHeaderLine> = emptyList(),
        paymentDetailLines: List<Pair<String, String>> = emptyList(),
    ): EpsonEscPosPrinter.Receipt {
        // Formats are fixed to Locale.UK patterns whatever the device locale, and are created
        // fresh on each call.
        val dateFmt = SimpleDateFormat("dd/MM/yyyy", Locale.UK)
        val timeFmt = SimpleDateFormat("HH:mm", Locale.UK)
        val now = Date()
        // Names longer than 24 characters are cut to 24 and marked with "..", so a 30-character
        // name prints as 26 characters.
        return EpsonEscPosPrinter.Receipt(
            lines = lines.map {
                EpsonEscPosPrinter.ReceiptLine(
                    name = if (it.displayName.length > 24) "${it.displayName.take(24)}.." else it.displayName,
                    quantity = it.quantity,
                    unitPrice = it.unitPrice,
                    lineTotal = it.lineTotal,
                    discountAmount = it.discountAmount,
                    sectionHeader = it.sectionHeader,
                    detailLines = it.condimentLines,
                )
            },
            subtotal = lines.sumOf { it.lineTotal },
            discountTotal = discountTotal,
            total = total,
            paymentMethod = paymentMethod,
            changeGiven = changeGiven,
            dateStr = dateFmt.format(now),
            timeStr = timeFmt.format(now),
            txnRef = "TXN-${now.time}",
            headerLines = headerLines,
            footerLines = footerLines,
            paymentDetailLines = paymentDetailLines,
        )
    }

    /**
     * Emits a JSON array of positioned text commands. Columns sit at x 10, 210 and 280, and rows
     * are placed by a running y cursor.
     */
    private fun buildKineticPayload(
        context: Context,
        lines: List<ReceiptLine>,
        total: Double,
        discountTotal: Double,
        changeGiven: Double,
        paymentMethod: String,
        headerLines: List<EpsonEscPosPrinter.ReceiptHeaderLine> = emptyList(),
        footerLines: List<EpsonEscPosPrinter.ReceiptHeaderLine> = emptyList(),
        paymentDetailLines: List<Pair<String, String>> = emptyList(),
    ): String {
        val arr = JSONArray()
        // Shared cursor read by every addText, so a newLine must come between rows or their text
        // will overlap.
        var y = 0
        fun addText(text: String, x: Int, posY: Int, fontSize: Int = 22) {
            val obj = JSONObject()
            obj.put("command", "text")
            obj.put("text", text)
            obj.put("x", x)
            obj.put("y", posY)
            obj.put("font_size", fontSize)
            obj.put("line_width", 80)
            arr.put(obj)
        }
        fun newLine(lineHeight: Int = 26, gap: Int = 0) {
            // The default step is 26. newLine(26, 13) steps 39 and is used for spacing between
            // sections.
            y += lineHeight + gap
        }
        // Prints the label in the item column and the formatted amount in the total column, both
        // at 26 when bold and 22 otherwise, then moves down one row.
        fun addTotalLine(label: String, value: Double, bold: Boolean = false) {
            val amount = VenueCurrencyFormat.format(context, value)
            addText(label, 10, y, if (bold) 26 else 22)
            addText(amount, 280, y, if (!bold) 22 else 26)
            newLine()
        }
        val dateFmt = SimpleDateFormat("dd/MM/yyyy", Locale.UK)
        val timeFmt = SimpleDateFormat("HH:mm", Locale.UK)
        val now = Date()
        // Blank header lines print nothing but still advance y, which keeps the configured
        // spacing.
        if (headerLines.isNotEmpty()) {
            headerLines.forEach { line ->
                if (line.text.isNotBlank()) {
                    addText(line.text, 10, y, if (line.bold) 26 else 22)
                }
                newLine()
            }
        } else {
            // Fallback header used only when the composer and table number give no lines.
            addText("ACMETILL RECEIPT", 100, y, 28)
            newLine(26, 13)
            addText("Phone: ", 10, y, 20)
            newLine()
            addText("Web: ", 10, y, 20)
            newLine()
            addText("Email: ", 10, y, 20)
            newLine()
        }
        newLine()
        addText("Date: ${dateFmt.format(now)}   Time: ${timeFmt.format(now)}", 10, y, 20)
        newLine()
        // The reference comes from the epoch milliseconds of this build, so it differs from any
        // reference made by buildLanReceipt.
        addText("Txn: TXN-${now.time}", 10, y, 20)
        newLine(26, 13)

        // Line items header
        addText("Item", 10, y, 22)
        addText("Qty", 210, y, 22)
        addText("Total", 280, y, 22)
        newLine(26, 13)
        lines.forEach {
            it.sectionHeader?.takeIf { h -> h.isNotBlank() }?.let { header ->
                addText(header, 10, y, 20)
                newLine()
            }
            // Names are cut to 16 characters with no marker, tighter than the 24 used on the LAN
            // path.
            val name = it.displayName.take(16)
            val qtyStr = "x${it.quantity}"
            val priceStr = VenueCurrencyFormat.format(context, it.lineTotal)
            addText(name, 10, y, 22)
            addText(qtyStr, 210, y, 22)
            addText(priceStr, 280, y, 22)
            // Each condiment line and the discount line start 39 below the item row, above which
            // they are printed.
            it.condimentLines.forEach { line ->
                newLine(26, 13)
                addText("  - $line", 10, y, 18)
            }
            if (it.discountAmount > 0) {
                newLine(26, 13)
                val discountStr = "discount -${VenueCurrencyFormat.format(context, it.discountAmount)}"
                addText("  $discountStr", 10, y, 20)
            }
            newLine()
        }
        newLine(26, 13)

        val grossTotal = total
        // Tax is derived per line by treating each lineTotal as tax-inclusive at its own rate.
        // TOTAL, however, prints the passed total rather than the sum of lines.
        val taxTotal = lines.sumOf { TaxInclusive.taxFromGross(it.lineTotal, it.taxRate) }
        val netTotal = lines.sumOf { TaxInclusive.netFromGross(it.lineTotal, it.taxRate) }
        // Subtotal is rebuilt as total + discountTotal. For example, a total of 18 with a discount
        // of 2 prints Subtotal 20 and Discount -2.
        if (discountTotal > 0) {
            addTotalLine("Subtotal", grossTotal + discountTotal)
            addTotalLine("Discount", -discountTotal)
        }
        // The ex-VAT row appears only when some rate exceeds 0.001, but the VAT row below always
        // prints, even at zero.
        if (lines.any { it.taxRate > 0.001 }) {
            addTotalLine("Subtotal (ex VAT)", netTotal)
        }
        addTotalLine("VAT", taxTotal)
        addTotalLine("TOTAL", grossTotal, bold = true)

        val methodUpper = paymentMethod.uppercase()
        addText("Payment: $methodUpper", 10, y, 22)
        newLine()
        // Change appears only when it is positive.
        if (changeGiven > 0) addTotalLine("Change", changeGiven)
        if (paymentDetailLines.isNotEmpty()) {
            newLine()
            paymentDetailLines.forEach { (label, value) ->
                addText("$label: $value", 10, y, 20)
                newLine()
            }
        }
        newLine()
        // Configured footer lines replace the default "Thank you!". Unlike header lines, blank
        // footer text is still sent as a text command.
        if (footerLines.isNotEmpty()) {
            footerLines.forEach { line ->
                addText(line.text, 10, y, if (line.bold) 26 else 22)
                newLine()
            }
        } else {
            addText("Thank you!", 10, y, 22)
            newLine()
        }
        newLine()
        newLine()

        // Scroll the paper out, then flush the queued commands.
        val scrollCmd = JSONObject()
        scrollCmd.put("command", "scroll")
        scrollCmd.put("amount", 220)
        arr.put(scrollCmd)

        val flush = JSONObject()
        flush.put("command", "flush")
        arr.put(flush)
        // The whole command list is serialised to one string for PaymentEngine.print.
        return arr.toString()
    }
}
