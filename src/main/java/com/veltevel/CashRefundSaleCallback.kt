/*
 * After a cash refund completes, it builds a print action labelled "Cash refund" from the negative
 * total, the discount and the payable refund, then shows the success dialog.
 */
package com.veltevel

import com.veltevel.compliance.ComplianceGate
import com.veltevel.postsale.CompletedSale
import com.veltevel.ui.BasketItem

/** Cash refund sale callback: shows the success dialog with a refund receipt print action. */
class CashRefundSaleCallback(
    private val activity: MainActivity,
    private val items: List<BasketItem>,
    private val totalNeg: Double,
    private val discountTotal: Double,
    private val payableRefund: Double,
) : (CompletedSale) -> Unit {
    override fun invoke(sale: CompletedSale) {
        val print = activity.buildSaleReceiptPrintAction(sale.clientTxnId, items, totalNeg, discountTotal, payableRefund, "Cash refund")
        // The message always names the formatted refund amount, and the ComplianceGate Norway
        // check is passed to the dialog, as in the cash sale callback.
        activity.showPaymentSuccessDialog("Refund ${activity.fmt(payableRefund)} recorded", print, sale, ComplianceGate.isNorwayVenue(activity))
    }
}
