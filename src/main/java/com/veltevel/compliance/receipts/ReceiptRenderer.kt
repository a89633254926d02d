/*
 * Builds a printable receipt from a journal entry in two steps. render copies the entry's items,
 * payments and sequence number into ReceiptContent and totals VAT per code. toPrintLines then
 * flattens that content into ordered label/value pairs. Training entries get a training header and
 * end with the watermark text.
 */
package com.veltevel.compliance.receipts

import com.veltevel.compliance.journal.JournalEntryView
import java.math.BigDecimal

object ReceiptRenderer {

    private const val HEADER_SALE = "Salskvittering"
    private const val HEADER_TRAINING = "Treningskvittering"
    private const val HEADER_COPY = "KOPI"

    fun render(
        entry: JournalEntryView,
        isReprint: Boolean = false,
    ): ReceiptContent {
        val headers = mutableListOf<String>()
        headers.add(if (entry.isTrainingMode) HEADER_TRAINING else HEADER_SALE)
        // KOPI is added once when either the caller's flag or the entry's own flag is set, so both
        // being true still gives a single KOPI header.
        if (isReprint || entry.isReprint) {
            headers.add(HEADER_COPY)
        }

        // VAT lines follow the first-seen order of vatCode. Each takes its rate from the group's
        // first item and sums vatAmount, so two items at VAT 10 and 15 under one code give one
        // line of 25.
        return ReceiptContent(
            headerLines = headers,
            isTrainingMode = entry.isTrainingMode,
            isVoid = entry.isVoid,
            transactionId = entry.transactionId,
            date = entry.date,
            time = entry.time,
            lines = entry.lineItems.map {
                ReceiptLine(it.description, it.quantity, it.unitPrice, it.amountIncVat)
            },
            vatBreakdown = entry.lineItems.groupBy { it.vatCode }.map { (code, lines) ->
                ReceiptVatLine(
                    code = code,
                    rate = lines.first().vatPercent,
                    amount = lines.fold(BigDecimal.ZERO) { acc, l -> acc + l.vatAmount },
                )
            },
            totalIncVat = entry.totalIncVat,
            payments = entry.payments.map { ReceiptPaymentLine(it.type, it.amount) },
            receiptSequenceNumber = entry.sequenceNumber,
        )
    }

    fun trainingModeVisualTreatment(): ReceiptStyle = ReceiptStyle(
        watermarkText = "TRENING — IKKE GYLDIG KVITTERING",
        borderStyle = BorderStyle.DASHED,
    )

    /** Flattens the receipt into label/value pairs for printing. */
    fun toPrintLines(content: ReceiptContent): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        // Headers come first, each with an empty value, so KOPI prints below the sale or training
        // header.
        content.headerLines.forEach { out.add(it to "") }
        out.add("Kvittering nr" to content.receiptSequenceNumber.toString())
        out.add(content.date.toString() to content.time.toString())
        content.lines.forEach { line ->
            out.add("${line.quantity.toPlainString()} x ${line.description}" to line.lineTotal.toPlainString())
        }
        out.add("Total" to content.totalIncVat.toPlainString())
        content.payments.forEach { out.add(it.type to it.amount.toPlainString()) }
        if (content.isTrainingMode) {
            out.add(trainingModeVisualTreatment().watermarkText to "")
        }
        return out
    }
}
