/*
 * Holds the watermark text and border style for a receipt's visual treatment.
 */
package com.veltevel.compliance.receipts

data class ReceiptStyle(
    val watermarkText: String,
    val borderStyle: BorderStyle,
)
