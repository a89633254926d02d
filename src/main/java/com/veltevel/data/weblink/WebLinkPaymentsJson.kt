/*
 * Turns a WebLinkTransactionResult into a JSON string for a payment record. Optional string fields
 * are added only when they are non-blank, so missing data leaves the key out instead of writing an
 * empty string. The UTI is written under both transaction_id and uti. approved and summary are
 * always set, and the raw terminal reply is nested under weblink_response when one is passed.
 */
package com.veltevel.data.weblink

import org.json.JSONObject

object WebLinkPaymentsJson {
    const val PAYMENT_METHOD = "weblink"
    const val INTEGRATION = "weblink"

    fun build(result: WebLinkTransactionResult, rawResponse: JSONObject? = null): String {
        return JSONObject().apply {
            put("integration", INTEGRATION)
            result.uti?.takeIf { it.isNotBlank() }?.let { put("transaction_id", it) }
            result.uti?.takeIf { it.isNotBlank() }?.let { put("uti", it) }
            result.authCode?.takeIf { it.isNotBlank() }?.let { put("auth_code", it) }
            result.responseCode?.takeIf { it.isNotBlank() }?.let { put("response_code", it) }
            result.cardPan?.takeIf { it.isNotBlank() }?.let { put("card_pan", it) }
            result.cardScheme?.takeIf { it.isNotBlank() }?.let { put("card_scheme", it) }
            result.terminalId?.takeIf { it.isNotBlank() }?.let { put("terminal_id", it) }
            result.merchantId?.takeIf { it.isNotBlank() }?.let { put("merchant_id", it) }
            put("approved", result.transApproved)
            put("summary", result.rawSummary)
            rawResponse?.let { put("weblink_response", it) }
        }.toString()
    }
}
