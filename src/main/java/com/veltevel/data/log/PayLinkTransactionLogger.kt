/*
 * Builds verbose, labeled log blocks for pay-link transactions at each stage: UI submit, database
 * save, upload payload, HTTP bulk body and server response. Each public method turns its inputs
 * into text lines, rendering nulls as "(none)", and passes them to write, which frames them and
 * sends the same block to ComponentLogger and to Logcat. logSaved, logUploadPayload and
 * logBulkHttpBody return early unless pay_link is detected, each by its own test. logUserSubmitted
 * and logBulkResponse always log. No state is kept between calls.
 */
package com.veltevel.data.log

import android.content.Context
import android.util.Log
import com.veltevel.data.api.PayLinkSyncDetails
import com.veltevel.data.entities.Transaction
import org.json.JSONArray
import org.json.JSONObject

/**
 * Verbose pay-link logs that emphasize ecom_* fields and full upload / HTTP bodies.
 */
object PayLinkTransactionLogger {

    /**
     * Tag used only for the Logcat copy written in write.
     */
    private const val TAG = "PayLinkTxn"

    fun logUserSubmitted(
        context: Context,
        email: String,
        customerName: String?,
        phone: String?,
        total: Double,
        itemCount: Int,
        tableName: String?,
    ) {
        // The total is formatted with two decimals using the default locale, so 12.5 becomes
        // "12.50", or "12,50" in comma-decimal locales.
        write(
            context,
            "PAY_LINK_UI_SUBMIT",
            listOf(
                "email=$email",
                "customer_name=${customerName ?: "(none)"}",
                "phone=${phone ?: "(none)"}",
                "total=${"%.2f".format(total)}",
                "items=$itemCount",
                "table=${tableName ?: "(none)"}",
            ),
        )
    }

    fun logSaved(
        context: Context,
        txn: Transaction,
        uiEmail: String?,
    ) {
        // The match ignores case, so "PAY_LINK" passes; any other payment method logs nothing.
        if (!txn.paymentMethod.equals("pay_link", ignoreCase = true)) return
        // The result may be null, which is why the resolved_* lines below fall back to "(none)"
        // and false. The description passed in is "Payment " followed by the reference.
        val details = PayLinkSyncDetails.fromTransaction(txn, "Payment ${txn.reference}")
        write(
            context,
            "PAY_LINK_SAVED ref=${txn.reference} clientTxnId=${txn.clientTxnId}",
            listOf(
                "ui_email=${uiEmail ?: "(none)"}",
                "db_customerEmail=${txn.customerEmail ?: "(none)"}",
                "db_ecomType=${txn.ecomType ?: "(none)"}",
                "db_ecomCustomerName=${txn.ecomCustomerName ?: "(none)"}",
                "db_customerPhone=${txn.customerPhone ?: "(none)"}",
                "db_paymentMethod=${txn.paymentMethod}",
                "db_status=${txn.status}",
                "db_paymentsJson=${txn.paymentsJson ?: "(none)"}",
                "resolved_email=${details?.email ?: "(none)"}",
                "resolved_description=${details?.description ?: "(none)"}",
                "resolved_active=${details?.isActive ?: false}",
            ),
        )
    }

    /** Full JSON object of a pay-link transaction as it is uploaded. */
    fun logUploadPayload(context: Context, txn: Transaction, payload: JSONObject) {
        // Logs when either the transaction's payment method or the payload's ecom_type is
        // pay_link, so a payload-only mismatch still shows up.
        if (!isPayLink(txn, payload)) return
        val payloadJson = prettyJson(payload)
        write(
            context,
            "PAY_LINK_UPLOAD_PAYLOAD ref=${txn.reference} clientTxnId=${txn.clientTxnId}",
            buildList {
                add("db_customerEmail=${txn.customerEmail ?: "(none)"}")
                add("db_ecomType=${txn.ecomType ?: "(none)"}")
                add("db_paymentsJson=${txn.paymentsJson ?: "(none)"}")
                add("--- ecom fields in payload ---")
                addAll(ecomFieldSummary(payload))
                // Lists the ecom fields that are absent or blank in the payload; the WARN line
                // appears only when at least one is found.
                val missing = missingEcomFields(payload)
                if (missing.isNotEmpty()) {
                    add("WARN missing_in_payload: ${missing.joinToString(", ")}")
                }
                add("--- full POST object (transactions/bulk array item) ---")
                add(payloadJson)
            },
        )
    }

    /** Full HTTP request body sent to `transactions/bulk`, logged only when it mentions pay_link. */
    fun logBulkHttpBody(context: Context, wrappedBody: String) {
        // A plain substring test on the raw body, so a batch where any key or value mentions
        // pay_link is logged whole.
        if (!wrappedBody.contains("pay_link", ignoreCase = true)) return
        write(
            context,
            "PAY_LINK_HTTP_BULK_POST",
            listOf(
                "--- full HTTP body sent to POST ?path=transactions/bulk ---",
                prettyJsonString(wrappedBody),
            ),
        )
    }

    fun logBulkResponse(
        context: Context,
        httpCode: Int,
        bodySnippet: String,
        ref: String?,
    ) {
        // Matches only the compact form "ecom_type":null with no space after the colon, and only
        // within the snippet the caller passed.
        val serverNulledEcom = bodySnippet.contains("\"ecom_type\":null", ignoreCase = true) ||
            bodySnippet.contains("\"ecom_customer_email\":null", ignoreCase = true)
        write(
            context,
            "PAY_LINK_HTTP_RESPONSE ref=${ref ?: "(batch)"}",
            listOf(
                "http=$httpCode",
                if (serverNulledEcom) {
                    "WARN server response has ecom_type/ecom_customer_email null — bulk ingest is dropping ecom fields"
                } else {
                    // filterNotNull below drops this null, so no blank line appears when there is
                    // no warning.
                    null
                },
                "body=${bodySnippet.take(2_000)}",
            ).filterNotNull(),
        )
    }

    /**
     * The empty default means a missing ecom_type never matches.
     */
    private fun isPayLink(txn: Transaction, payload: JSONObject): Boolean =
        txn.paymentMethod.equals("pay_link", ignoreCase = true) ||
            payload.optString("ecom_type", "").equals("pay_link", ignoreCase = true)

    /**
     * optDouble falls back to NaN, and NaN or infinite values print as "(none)"; an ecom_amount of
     * 7 prints as "7.00".
     */
    private fun ecomFieldSummary(payload: JSONObject): List<String> = listOf(
        "payment_method=${payload.optString("payment_method", "(none)")}",
        "ecom_type=${payload.optString("ecom_type", "(none)")}",
        "ecom_customer_email=${payload.optString("ecom_customer_email", "(none)")}",
        "ecom_customer_name=${payload.optString("ecom_customer_name", "(none)")}",
        "ecom_customer_phone=${payload.optString("ecom_customer_phone", "(none)")}",
        "ecom_amount=${payload.optDouble("ecom_amount", Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() }?.let { "%.2f".format(it) } ?: "(none)"}",
        "ecom_description=${payload.optString("ecom_description", "(none)")}",
        "client_txn_id=${payload.optString("client_txn_id", "(none)")}",
        "venue_id=${payload.optString("venue_id", "(none)")}",
        "total=${payload.optDouble("total", Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() }?.let { "%.2f".format(it) } ?: "(none)"}",
        "status=${payload.optString("status", "(none)")}",
    )

    private fun missingEcomFields(payload: JSONObject): List<String> = buildList {
        // isBlank with an empty default treats an absent key and a whitespace-only value the same.
        if (payload.optString("ecom_type", "").isBlank()) add("ecom_type")
        if (payload.optString("ecom_customer_email", "").isBlank()) add("ecom_customer_email")
        if (payload.optString("ecom_description", "").isBlank()) add("ecom_description")
    }

    /**
     * Indents by two spaces; if that throws, it falls back to compact output.
     */
    private fun prettyJson(obj: JSONObject): String =
        runCatching { obj.toString(2) }.getOrElse { obj.toString() }

    private fun prettyJsonString(raw: String): String =
        runCatching {
            // The parser is chosen by the first non-whitespace character. Other text, or text that
            // fails to parse, is returned unchanged.
            if (raw.trimStart().startsWith("{")) {
                JSONObject(raw).toString(2)
            } else if (raw.trimStart().startsWith("[")) {
                JSONArray(raw).toString(2)
            } else {
                raw
            }
        }.getOrElse { raw }

    private fun write(context: Context, header: String, lines: List<String>) {
        val block = buildString {
            // Header and END markers frame each block so multi-line entries stay distinguishable
            // in a shared log.
            appendLine("======== $header ========")
            for (line in lines) appendLine(line)
            appendLine("======== END ========")
        }
        // The identical block goes to the component log and to Logcat, so the two outputs match
        // line for line.
        ComponentLogger.log(context, ComponentLogger.Component.PayLink, block)
        Log.d(TAG, block)
    }
}
