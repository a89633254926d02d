package com.veltevel.compliance.journal

import java.math.BigDecimal

/** A single payment leg on the journal entry. */
data class JournalPayment(
    val type: String,
    val amount: BigDecimal
)
