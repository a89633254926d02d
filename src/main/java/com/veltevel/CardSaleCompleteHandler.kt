/*
 * Completion handler for a card sale that passes the finished sale to the activity.
 */
package com.veltevel

import com.veltevel.data.KineticSaleResult
import com.veltevel.postsale.CompletedSale
import com.veltevel.ui.BasketItem

internal class CardSaleCompleteHandler(
    private val activity: MainActivity,
    private val items: List<BasketItem>,
    private val total: Double,
    private val discountTotal: Double,
    private val result: KineticSaleResult,
) : (CompletedSale) -> Unit {

    override fun invoke(sale: CompletedSale) {
        // The receipt snapshot is rebuilt from the captured basket with a tip of zero and a "Card"
        // label. The digest and raw event JSON come from the terminal result given at
        // construction.
        activity.onCardSaleComplete(
            sale = sale,
            receiptSnapshot = activity.basketReceiptForKind(items, total, discountTotal, tipAmount = 0.0, paymentLabel = "Card"),
            hanDigest = result.hanDigest,
            rawEventJson = result.rawEventJson,
        )
    }
}
