/*
 * Handles a completed RenbeZa card sale. It builds the payments JSON from the result, uses the
 * result's requestId as the reference, and passes both to completePayment with kind "card". Once
 * that completes, it hands the sale to onCardSaleComplete with a "Card" receipt built from the
 * total and the summed item discounts.
 */
package com.veltevel

import com.veltevel.data.renbeza.RenbeZaPaymentsJson
import com.veltevel.data.renbeza.RenbeZaTransactionResult
import com.veltevel.ui.BasketItem

/** RenbeZa card sale complete. */
internal class RenbeZaCardPaymentCallback(
    private val activity: MainActivity,
    private val items: List<BasketItem>,
    private val total: Double,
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
                activity.basketReceiptForKind(items, total, discountTotal, 0.0, "Card"),
                paymentsJson = paymentsJson,
            )
        }
    }
}
