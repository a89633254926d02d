/*
 * Records a WebLink card part payment in a split payment. A new entry is appended with method
 * "weblink", the fixed amount and the UTI as kineticTxnId, and the whole new list goes to
 * onCardAdded.
 */
package com.veltevel

import com.veltevel.data.weblink.WebLinkTransactionResult
import com.veltevel.ui.PartPayment

import org.json.JSONObject

internal class WebLinkSplitCardAddedHandler(
    private val onCardAdded: (List<PartPayment>) -> Unit,
    private val existingPayments: List<PartPayment>,
    private val amount: Double,
) : (WebLinkTransactionResult, JSONObject) -> Unit {

    override fun invoke(result: WebLinkTransactionResult, response: JSONObject) {
        val tx = result.uti ?: "weblink-${System.currentTimeMillis()}"
        // The response JSON is unused. existingPayments itself stays unchanged, because + builds a
        // new list.
        onCardAdded(existingPayments + PartPayment(method = "weblink", amount = amount, kineticTxnId = tx))
    }
}
