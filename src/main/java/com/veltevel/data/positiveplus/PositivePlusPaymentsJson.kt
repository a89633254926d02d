/*
 * Converts a transaction result into a JSON string. It always writes a fixed "integration" tag,
 * then adds each optional text field only when it is non-null and non-blank, and ends with the
 * approval flag and raw summary, which are always written.
 */
package com.veltevel.data.positiveplus

import org.json.JSONObject

object PositivePlusPaymentsJson {

    fun build(result: PositivePlusTransactionResult): String {
        val json = JSONObject()
        json.put("integration", "positive_plus")
        // A missing or blank value leaves its key out instead of writing an empty string, so
        // readers must treat these keys as optional.
        result.uti?.takeIf { it.isNotBlank() }?.let { json.put("transaction_id", it) }
        result.authCode?.takeIf { it.isNotBlank() }?.let { json.put("auth_code", it) }
        result.retrievalReferenceNumber?.takeIf { it.isNotBlank() }?.let { json.put("rrn", it) }
        result.cardPan?.takeIf { it.isNotBlank() }?.let { json.put("card_pan", it) }
        result.cardScheme?.takeIf { it.isNotBlank() }?.let { json.put("card_scheme", it) }
        result.cardType?.takeIf { it.isNotBlank() }?.let { json.put("card_type", it) }
        result.terminalId?.takeIf { it.isNotBlank() }?.let { json.put("terminal_id", it) }
        result.merchantId?.takeIf { it.isNotBlank() }?.let { json.put("merchant_id", it) }
        result.responseCode?.takeIf { it.isNotBlank() }?.let { json.put("response_code", it) }
        // Written even for declined or cancelled results, so the flag alone tells approval apart.
        json.put("approved", result.transApproved)
        json.put("summary", result.rawSummary)
        return json.toString()
    }
}
