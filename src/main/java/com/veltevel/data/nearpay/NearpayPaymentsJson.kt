/*
 * Turns a Near Pay payment result into a JSON string keyed by the intent UUID, with an optional
 * account reference.
 */
package com.veltevel.data.nearpay

import org.json.JSONException
import org.json.JSONObject

object NearpayPaymentsJson {
    @Throws(JSONException::class)
    fun build(
        intentUuid: String,
        status: String?,
        summary: String,
        paymentAccountReference: String? = null,
    ): String = JSONObject().apply {
        put("integration", "near_pay")
        // The intent UUID is written under both transaction_id and intent_uuid.
        put("transaction_id", intentUuid)
        put("intent_uuid", intentUuid)
        // A null status becomes an empty string, so this key is always present.
        put("status", status.orEmpty())
        put("summary", summary)
        // A null or blank reference leaves out both keys.
        paymentAccountReference?.takeIf { it.isNotBlank() }?.let {
            put("payment_account_reference", it)
            // The same value is also written under `hans_digest`.
            put("hans_digest", it)
        }
    }.toString()
}
