/*
 * Handles a completed RenbeZa card refund the same way as a sale. completePayment still receives
 * kind "card", while the receipt is labelled "Card refund" and is built from totalNeg. The
 * discount total is summed across the basket items, and the RenbeZa requestId serves as the
 * reference.
 */
package com.veltevel

import com.veltevel.data.renbeza.RenbeZaPaymentsJson
import com.veltevel.data.renbeza.RenbeZaTransactionResult
import com.veltevel.ui.BasketItem

/** RenbeZa card refund complete. */
internal class RenbeZaCardRefundCallback(
    private val activity: MainActivity,
    private val items: List<BasketItem>,
    private val totalNeg: Double,
) : (RenbeZaTransactionResult) -> Unit {
    override fun invoke(result: RenbeZaTransactionResult) {
        val paymentsJson = RenbeZaPaymentsJson.build(result)
        val feRef = result.requestId
        val discountTotal = items.sumOf { it.discountAmount }
        activity.completePayment(
            items,
            "card",
            paymentsJson,
            0.0,
            feRef,
        ) { sale ->
            activity.onCardSaleComplete(
                sale,
                activity.basketReceiptForKind(items, totalNeg, discountTotal, 0.0, "Card refund"),
                paymentsJson = paymentsJson,
            )
        }
    }
}
