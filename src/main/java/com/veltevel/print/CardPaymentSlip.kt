/*
 * Holds one card payment slip as an immutable value: merchant and terminal details, transaction
 * and card fields, the amount in pounds, footer text and an optional basket receipt that defaults
 * to null.
 */
package com.veltevel.print

data class CardPaymentSlip(
    val copyType: CopyType,
    val merchantName: String,
    val merchantAddressLines: List<String>,
    val mid: String?,
    val tid: String?,
    val dateStr: String,
    val timeStr: String,
    val receiptNumber: String?,
    val batchNumber: String?,
    val transactionType: String,
    val cardScheme: String?,
    val panMasked: String?,
    val applicationLabel: String?,
    val aid: String?,
    val entryMethod: String?,
    val amountGbp: Double,
    val authCode: String?,
    val responseCode: String?,
    val cvmResult: String?,
    val footerLegend: String,
    val footerNote: String,
    val basketReceipt: EpsonEscPosPrinter.Receipt? = null,
) {
    /**
     * Says whether the slip is the merchant copy or the customer copy.
     */
    enum class CopyType { MERCHANT, CUSTOMER }
}
