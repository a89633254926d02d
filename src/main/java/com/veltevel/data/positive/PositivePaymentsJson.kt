/*
 * Turns one POSitive transaction result into a flat JSON object string. The integration, approved
 * and summary keys are always written. Every other field is written only when it is non-null and
 * not blank.
 */
package com.veltevel.data.positive

import org.json.JSONObject

object PositivePaymentsJson {

    fun build(result: PositiveTransactionResult): String = JSONObject().apply {
        put("integration", "pax_positive")
        // Null or blank values leave their key out entirely instead of writing an empty string.
        result.uti?.takeIf { it.isNotBlank() }?.let { put("transaction_id", it) }
        result.authCode?.takeIf { it.isNotBlank() }?.let { put("auth_code", it) }
        result.retrievalReferenceNumber?.takeIf { it.isNotBlank() }?.let { put("rrn", it) }
        result.cardPan?.takeIf { it.isNotBlank() }?.let { put("card_pan", it) }
        result.cardScheme?.takeIf { it.isNotBlank() }?.let { put("card_scheme", it) }
        result.cardType?.takeIf { it.isNotBlank() }?.let { put("card_type", it) }
        result.terminalId?.takeIf { it.isNotBlank() }?.let { put("terminal_id", it) }
        result.merchantId?.takeIf { it.isNotBlank() }?.let { put("merchant_id", it) }
        result.responseCode?.takeIf { it.isNotBlank() }?.let { put("response_code", it) }
        // Written as a JSON boolean taken straight from transApproved.
        put("approved", result.transApproved)
        put("summary", result.rawSummary)
    }.toString()
}
