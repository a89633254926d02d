/*
 * Groups one VAT code's rate and amounts.
 */
package com.veltevel.compliance.journal

import java.math.BigDecimal

/**
 * Generated equals is BigDecimal scale-sensitive: 7.0 differs from 7.00.
 */
data class VatTotal(
    val code: String,
    val percent: BigDecimal,
    val baseAmount: BigDecimal,
    val vatAmount: BigDecimal,
)
