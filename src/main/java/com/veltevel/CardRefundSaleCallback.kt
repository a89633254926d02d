/*
 * Once a card refund sale completes, it builds a receipt labelled "Card refund" from the basket,
 * the negative total and the discount. It then hands that receipt, the sale, and the result's
 * hanDigest and raw event JSON to the activity's card sale completion.
 */
package com.veltevel

import com.veltevel.data.KineticSaleResult
import com.veltevel.postsale.CompletedSale
import com.veltevel.ui.BasketItem

/** Kinetic card refund sale. */
class CardRefundSaleCallback(
    private val activity: MainActivity,
    private val items: List<BasketItem>,
    private val totalNeg: Double,
    private val discountTotal: Double,
    private val result: KineticSaleResult,
) : (CompletedSale) -> Unit {
    override fun invoke(sale: CompletedSale) {
        // The fourth receipt value is fixed at 0.0 here, where the cash callbacks pass the change
        // or refund paid.
        activity.onCardSaleComplete(sale, activity.basketReceiptForKind(items, totalNeg, discountTotal, 0.0, "Card refund"), hanDigest = result.hanDigest, rawEventJson = result.rawEventJson)
    }
}
