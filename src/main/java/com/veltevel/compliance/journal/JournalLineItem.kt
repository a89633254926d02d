package com.veltevel.compliance.journal

import java.math.BigDecimal

/** A single line item as recorded in the audit journal. */
data class JournalLineItem(
    val lineId: String,
    val articleId: String,
    val articleGroupId: String,
    val description: String,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val amountIncVat: BigDecimal,
    val amountExVat: BigDecimal,
    val vatCode: String,
    val vatPercent: BigDecimal,
    val vatAmount: BigDecimal
)
