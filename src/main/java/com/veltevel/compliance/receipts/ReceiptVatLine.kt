/*
 * One VAT summary row: a VAT code, its rate and the summed VAT amount.
 */
package com.veltevel.compliance.receipts

import java.math.BigDecimal

data class ReceiptVatLine(
    val code: String,
    val rate: BigDecimal,
    val amount: BigDecimal,
)
