package com.veltevel.compliance.journal

import java.math.BigDecimal

/** Payments aggregated by type. */
data class PaymentTotal(
    val type: String,
    val count: Int,
    val amount: BigDecimal
)
