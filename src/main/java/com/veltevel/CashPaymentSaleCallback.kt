/*
 * After a cash sale completes, it builds a receipt print action keyed by the sale's client
 * transaction id and labelled "Cash", then shows the success dialog with it.
 */
package com.veltevel

import com.veltevel.compliance.ComplianceGate
import com.veltevel.postsale.CompletedSale
import com.veltevel.ui.BasketItem

/** Cash sale callback: shows the success dialog with a receipt print action. */
class CashPaymentSaleCallback(
    private val activity: MainActivity,
    private val items: List<BasketItem>,
    private val payableTotal: Double,
    private val discountTotal: Double,
    private val change: Double,
) : (CompletedSale) -> Unit {
    override fun invoke(sale: CompletedSale) {
        val print = activity.buildSaleReceiptPrintAction(sale.clientTxnId, items, payableTotal, discountTotal, change, "Cash")
        // The message shows the formatted change only when change is positive; with change 0.0 it
        // reads "Thank you!". The last argument is ComplianceGate's Norway check for the venue.
        activity.showPaymentSuccessDialog(if (change > 0.0) "${activity.fmt(change)} change" else "Thank you!", print, sale, ComplianceGate.isNorwayVenue(activity))
    }
}
