/*
 * Holds one receipt item with quantity, unit price and line total as BigDecimal.
 */
package com.veltevel.compliance.receipts

import java.math.BigDecimal

data class ReceiptLine(
    val description: String,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val lineTotal: BigDecimal,
)
