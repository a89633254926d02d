package com.veltevel

import com.veltevel.ui.PartPayment

internal class NearpayCardSplitCallback(private val onCardAdded: (List<PartPayment>) -> Unit, private val existingPayments: List<PartPayment>, private val amount: Double) : (String, String?, String, String?) -> Unit {
    override fun invoke(intentUuid: String, @Suppress("UNUSED_PARAMETER") ignored1: String?, @Suppress("UNUSED_PARAMETER") ignored2: String, @Suppress("UNUSED_PARAMETER") ignored3: String?) {
        // Only the intent UUID is kept as the part-payment reference; the other three callback
        // arguments are ignored.
        onCardAdded(existingPayments + PartPayment("card", amount, intentUuid))
    }
}
