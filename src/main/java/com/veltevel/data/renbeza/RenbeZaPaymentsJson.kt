/*
 * Serializes a RenbeZaTransactionResult into one flat JSON object tagged with the "renbeza_app"
 * integration. Each optional text field is written only when it has content, while approved is
 * written every time.
 */
package com.veltevel.data.renbeza

import org.json.JSONObject

/** The payments JSON that CardPaymentSlipParser and CardPaymentDisplayDetails read back for "renbeza_app". */
object RenbeZaPaymentsJson {

    fun build(result: RenbeZaTransactionResult): String {
        val json = JSONObject()
        json.put("integration", "renbeza_app")
        // Null and blank values are both skipped, so a key is either absent or holds non-blank
        // text; surrounding whitespace on a kept value is not trimmed.
        result.requestId?.takeIf { it.isNotBlank() }?.let { json.put("request_id", it) }
        result.transactionId?.takeIf { it.isNotBlank() }?.let { json.put("transaction_id", it) }
        result.auditNumber?.takeIf { it.isNotBlank() }?.let { json.put("audit_number", it) }
        result.cardScheme?.takeIf { it.isNotBlank() }?.let { json.put("card_scheme", it) }
        result.cardName?.takeIf { it.isNotBlank() }?.let { json.put("card_name", it) }
        result.cardPan?.takeIf { it.isNotBlank() }?.let { json.put("card_pan", it) }
        result.terminalId?.takeIf { it.isNotBlank() }?.let { json.put("terminal_id", it) }
        result.batchNumber?.takeIf { it.isNotBlank() }?.let { json.put("batch_number", it) }
        result.aid?.takeIf { it.isNotBlank() }?.let { json.put("aid", it) }
        // Written even when every text field was skipped, so the smallest output is
        // {"integration":"renbeza_app","approved":false}.
        json.put("approved", result.approved)
        return json.toString()
    }
}
