package com.veltevel

import com.veltevel.ui.PartPayment

/** Adds the card leg to the split payments and passes them on. */
class CastleCardSplitAddedAction(
    private val onCardAdded: (List<PartPayment>) -> Unit,
    private val existingPayments: List<PartPayment>,
    private val amount: Double,
    private val posId: String,
) : () -> Unit {
    override fun invoke() {
        // Builds a new list, so existingPayments is left unchanged; the card leg is tagged with
        // posId.
        onCardAdded(existingPayments + PartPayment("card", amount, posId))
    }
}
