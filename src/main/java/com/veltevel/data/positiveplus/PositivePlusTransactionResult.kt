/*
 * Holds one parsed POSitive Plus transaction outcome: approval and cancellation flags, optional
 * card, terminal and reference fields, and a non-null summary that the handler logs.
 */
package com.veltevel.data.positiveplus

data class PositivePlusTransactionResult(
    val transApproved: Boolean,
    val transCancelled: Boolean,
    val uti: String?,
    val amountMinor: Long?,
    val authCode: String?,
    val retrievalReferenceNumber: String?,
    val responseCode: String?,
    val cardPan: String?,
    val cardScheme: String?,
    val cardType: String?,
    val terminalId: String?,
    val merchantId: String?,
    val errorText: String?,
    val rawSummary: String,
)
