package com.veltevel.ui

/** One leg in a multi-tender sale. */
data class PartPayment(
    val method: String,
    val amount: Double,
    /** Kinetic transaction id for this line, if any. */
    val kineticTxnId: String? = null,
    val shareIndex: Int? = null
)
