/*
 * When the Castle Pay sale completes, it builds a "Card" receipt with 0.0 as the fourth value and
 * passes it to the activity's card sale completion.
 */
package com.veltevel

import com.veltevel.postsale.CompletedSale
import com.veltevel.ui.BasketItem

/** Sale callback for the Castle Pay card complete action. */
class CastleCardSaleCallback(
    private val activity: MainActivity,
    private val items: List<BasketItem>,
    private val total: Double,
    private val discountTotal: Double,
    private val cardPaymentsJson: String,
) : (CompletedSale) -> Unit {
    override fun invoke(sale: CompletedSale) {
        // castlePay = true marks the source, and the approved payments JSON goes in as the raw
        // event; no hanDigest argument is passed.
        activity.onCardSaleComplete(sale, activity.basketReceiptForKind(items, total, discountTotal, 0.0, "Card"), castlePay = true, rawEventJson = cardPaymentsJson)
    }
}
