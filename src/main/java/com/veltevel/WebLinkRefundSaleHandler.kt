/*
 * Handles a completed refund sale. It builds a basket receipt labelled "WebLink refund" from the
 * items, totalNeg and the discount total. It then passes the sale, the receipt and the payments
 * JSON to onCardSaleComplete.
 */
package com.veltevel

import com.veltevel.postsale.CompletedSale
import com.veltevel.ui.BasketItem

internal class WebLinkRefundSaleHandler(
    private val activity: MainActivity,
    private val items: List<BasketItem>,
    private val totalNeg: Double,
    private val discountTotal: Double,
    private val paymentsJson: String,
) : (CompletedSale) -> Unit {

    override fun invoke(sale: CompletedSale) {
        val receipt = activity.basketReceiptForKind(
            items,
            totalNeg,
            discountTotal,
            0.0,
            "WebLink refund",
        )
        // isRefund = true separates this path from the WebLink sale completion, which leaves
        // isRefund out.
        activity.onCardSaleComplete(
            sale,
            receipt,
            isRefund = true,
            paymentsJson = paymentsJson,
        )
    }
}
