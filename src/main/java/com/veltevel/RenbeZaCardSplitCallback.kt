package com.veltevel

import com.veltevel.data.renbeza.RenbeZaTransactionResult
import com.veltevel.ui.PartPayment

/** RenbeZa card step inside split payment. */
internal class RenbeZaCardSplitCallback(
    private val onCardAdded: (List<PartPayment>) -> Unit,
    private val existingPayments: List<PartPayment>,
    private val amount: Double,
) : (RenbeZaTransactionResult) -> Unit {
    override fun invoke(result: RenbeZaTransactionResult) {
        val feRef = result.requestId
        // Returns a new list with the card part appended, and the RenbeZa requestId is its
        // reference.
        onCardAdded(existingPayments + PartPayment("card", amount, feRef))
    }
}
