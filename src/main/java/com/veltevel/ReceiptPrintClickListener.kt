/*
 * Click listener that forwards the receipt, its lines, the payment method, the suppressSale flag
 * and a print callback to MainActivity.onReceiptPrintRequested.
 */
package com.veltevel

import com.veltevel.print.EpsonEscPosPrinter
import com.veltevel.print.ReceiptPrintHelper

internal class ReceiptPrintClickListener(
    private val suppressSale: Boolean,
    private val activity: MainActivity,
    private val payMethod: String,
    private val printAction: (Boolean) -> Unit,
    private val receipt: EpsonEscPosPrinter.Receipt,
    private val lines: List<ReceiptPrintHelper.ReceiptLine>,
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        // Only the handler decides whether printAction runs; this class never calls it.
        MainActivity.onReceiptPrintRequested(
            suppressSale,
            activity,
            payMethod,
            printAction,
            receipt,
            lines,
            v,
        )
    }
}
