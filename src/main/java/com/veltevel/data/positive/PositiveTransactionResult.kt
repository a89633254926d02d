/*
 * Immutable record of one card transaction's outcome: response, approval and cancellation flags,
 * nullable card and reference details, and a non-null text summary.
 */
package com.veltevel.data.positive

data class PositiveTransactionResult(
    val transResponse: Boolean,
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
