/*
 * Finishes a WebLink refund. It builds the payments JSON and records it through completePayment,
 * identified by the UTI or by a "weblink-refund-" timestamp. Completion is passed to a
 * WebLinkRefundSaleHandler, which builds the refund receipt.
 */
package com.veltevel

import com.veltevel.data.weblink.WebLinkPaymentsJson
import com.veltevel.data.weblink.WebLinkTransactionResult
import com.veltevel.ui.BasketItem

import org.json.JSONObject

internal class WebLinkRefundCompletion(
    private val items: List<BasketItem>,
    private val activity: MainActivity,
    private val totalNeg: Double,
) : (WebLinkTransactionResult, JSONObject) -> Unit {

    override fun invoke(result: WebLinkTransactionResult, raw: JSONObject) {
        val paymentsJson = WebLinkPaymentsJson.build(result, raw)
        val identifier = result.uti ?: "weblink-refund-${System.currentTimeMillis()}"

        // totalNeg passes through unchanged. The refund handler, not this class, uses it as the
        // receipt total and flags the sale as a refund.
        activity.completePayment(
            items,
            "weblink",
            paymentsJson,
            0.0,
            identifier,
            onSaleComplete = WebLinkRefundSaleHandler(
                activity,
                items,
                totalNeg,
                items.sumOf { it.discountAmount },
                paymentsJson,
            ),
        )
    }
}
