/*
 * Signals a receipt copy-limit breach as an IllegalStateException with a caller-supplied message.
 */
package com.veltevel.compliance.receipts

class ReceiptCopyLimitException(message: String) : IllegalStateException(message)
