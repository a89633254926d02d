package com.veltevel.data.renbeza

/** A RenbeZa card transaction as the payment app reported it back through the io.renbeza.client SDK. */
data class RenbeZaTransactionResult(
    val requestId: String?,
    val transactionId: String?,
    val auditNumber: String?,
    val cardScheme: String?,
    val cardName: String?,
    val cardPan: String?,
    val terminalId: String?,
    val batchNumber: String?,
    val aid: String?,
    val approved: Boolean,
)
