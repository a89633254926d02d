/*
 * Holds the data of one receipt as an immutable value: header text, void and training flags, item,
 * VAT and payment lines, totals and sequence number.
 */
package com.veltevel.compliance.receipts

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime

data class ReceiptContent(
    val headerLines: List<String>,
    val isTrainingMode: Boolean,
    val isVoid: Boolean,
    val transactionId: String,
    val date: LocalDate,
    val time: LocalTime,
    val lines: List<ReceiptLine>,
    val vatBreakdown: List<ReceiptVatLine>,
    val totalIncVat: BigDecimal,
    val payments: List<ReceiptPaymentLine>,
    val receiptSequenceNumber: Long,
)
