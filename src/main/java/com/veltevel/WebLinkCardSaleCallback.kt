package com.veltevel

import com.veltevel.postsale.CompletedSale
import com.veltevel.ui.BasketItem

/** WebLink (card link) sale complete. */
internal class WebLinkCardSaleCallback(
    private val activity: MainActivity,
    private val items: List<BasketItem>,
    private val total: Double,
    private val discountTotal: Double,
    private val paymentsJson: String,
) : (CompletedSale) -> Unit {
    override fun invoke(sale: CompletedSale) {
        // Unlike the RenbeZa callbacks, this passes abortPrinter = true and uses a payments JSON
        // given by the caller.
        activity.onCardSaleComplete(
            sale,
            activity.basketReceiptForKind(items, total, discountTotal, 0.0, "WebLink"),
            abortPrinter = true,
            paymentsJson = paymentsJson,
        )
    }
}
