/*
 * Pairs a payment type label with its BigDecimal amount on a receipt.
 */
package com.veltevel.compliance.receipts

import java.math.BigDecimal

data class ReceiptPaymentLine(
    val type: String,
    val amount: BigDecimal,
)
