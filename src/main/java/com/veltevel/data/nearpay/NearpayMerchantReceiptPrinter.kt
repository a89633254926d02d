/*
 * Reports every print request as failed through onResult, whatever receipt data, host and port are
 * given.
 */
package com.veltevel.data.nearpay

import android.content.Context

object NearpayMerchantReceiptPrinter {

    fun print(
        context: Context,
        receiptData: Any?,
        host: String,
        port: Int,
        onResult: (success: Boolean, message: String) -> Unit,
    ) {
        onResult(false, "Near Pay is not included in this build")
    }
}
