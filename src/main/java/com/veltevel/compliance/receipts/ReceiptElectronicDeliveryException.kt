/*
 * An IllegalStateException whose default message forbids printing a receipt that was delivered
 * electronically.
 */
package com.veltevel.compliance.receipts

class ReceiptElectronicDeliveryException(
    message: String = "Receipt was delivered electronically; physical print is not allowed.",
) : IllegalStateException(message)
