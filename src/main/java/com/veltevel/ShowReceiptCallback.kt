/*
 * Holds everything needed to show the card payment success dialog, so that it can be opened later
 * by one call that supplies only the completion callback. Each invocation forwards the stored
 * receipt builder, flags, sale, card details and payments JSON, along with the given onDone, to
 * the activity. The second argument is always false.
 */
package com.veltevel

import com.veltevel.compliance.receipts.ReceiptPrintKind
import com.veltevel.postsale.CompletedSale
import com.veltevel.print.EpsonEscPosPrinter
import com.veltevel.ui.CardPaymentDisplayDetails
import kotlin.Pair

internal class ShowReceiptCallback(
    private val activity: MainActivity,
    private val receiptForKind: (ReceiptPrintKind) -> Pair<String, EpsonEscPosPrinter.Receipt>,
    private val terminalHandlesReceipt: Boolean,
    private val nearPayMerchantReceipt: Boolean,
    private val sale: CompletedSale,
    private val cardDetails: CardPaymentDisplayDetails,
    private val paymentsJson: String,
) : (() -> Unit) -> Unit {
    override fun invoke(onDone: () -> Unit) {
        activity.showCardPaymentSuccessDialog(
            receiptForKind,
            false,
            terminalHandlesReceipt,
            nearPayMerchantReceipt,
            sale,
            cardDetails,
            paymentsJson,
            onDone,
        )
    }
}
