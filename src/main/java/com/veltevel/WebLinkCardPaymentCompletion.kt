/*
 * Finishes a successful WebLink card sale. It builds the payments JSON from the transaction result
 * and the raw response, then records the payment through completePayment. When completePayment
 * calls back with the finished sale, it builds a "WebLink" basket receipt and hands the sale, the
 * receipt and the JSON to onCardSaleComplete.
 */
package com.veltevel

import com.veltevel.data.weblink.WebLinkPaymentsJson
import com.veltevel.data.weblink.WebLinkTransactionResult
import com.veltevel.ui.BasketItem

import org.json.JSONObject

internal class WebLinkCardPaymentCompletion(
    private val items: List<BasketItem>,
    private val activity: MainActivity,
    private val total: Double,
) : (WebLinkTransactionResult, JSONObject) -> Unit {

    override fun invoke(result: WebLinkTransactionResult, raw: JSONObject) {
        val paymentsJson = WebLinkPaymentsJson.build(result, raw)
        // Without a UTI, the identifier becomes "weblink-" followed by the current epoch
        // milliseconds.
        val identifier = result.uti ?: "weblink-${System.currentTimeMillis()}"
        // The discount total is the sum of each item's discountAmount, so an empty basket gives
        // 0.0.
        val discountTotal = items.sumOf { it.discountAmount }

        activity.completePayment(
            items,
            "weblink",
            paymentsJson,
            0.0,
            identifier,
            onSaleComplete = { sale ->
                activity.onCardSaleComplete(
                    sale,
                    activity.basketReceiptForKind(
                        items,
                        total,
                        discountTotal,
                        0.0,
                        "WebLink",
                    ),
                    paymentsJson = paymentsJson,
                )
            },
        )
    }
}
