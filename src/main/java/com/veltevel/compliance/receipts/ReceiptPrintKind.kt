/*
 * Lists the four kinds of receipt print, with ORIGINAL as the header composer's default.
 */
package com.veltevel.compliance.receipts

enum class ReceiptPrintKind {
    ORIGINAL,
    COPY,
    ELECTRONIC,
    PROFORMA,
}
