/*
 * Turns a Castle Pay terminal response, a JSONObject keyed by txn* fields, into the payment
 * payload string, classifies its txnReturnCode, and renders it for logs and for users. The object
 * keeps no state, so its functions can be called in any order. build copies selected fields as
 * strings and embeds the full raw response. The predicates compare txnReturnCode against fixed
 * codes. userMessage and responseSummaryForLog produce display and log text.
 */
package com.veltevel.data.castlepay

import org.json.JSONException
import org.json.JSONObject

/** Builds the payment payload JSON from a Castle Pay response. */
object CastlePayPaymentsJson {

    /**
     * Keys that are absent come back as the fallback, so every field in the built payload is a
     * string that may be empty.
     */
    private fun optText(o: JSONObject, key: String, fallback: String = ""): String =
        o.optString(key, fallback)

    /**
     * The transaction_id comes from the caller's POS id, not from the response.
     */
    @Throws(JSONException::class)
    fun build(posTxnId: String, response: JSONObject): String {
        val j = JSONObject()
        j.put("integration", "castle_pay")
        j.put("transaction_id", posTxnId)
        j.put("txnReturnCode", optText(response, "txnReturnCode"))
        j.put("txnApprovalCode", optText(response, "txnApprovalCode"))
        j.put("txnMaskedCardNum", optText(response, "txnMaskedCardNum"))
        j.put("txnCardBrand", optText(response, "txnCardBrand"))
        j.put("txnStan", optText(response, "txnStan"))
        j.put("txnEntryMode", optText(response, "txnEntryMode"))
        j.put("txnHostMsg", optText(response, "txnHostMsg"))
        j.put("txnAmtTrans", optText(response, "txnAmtTrans"))
        j.put("txnAmtTip", optText(response, "txnAmtTip"))
        j.put("txnTid", optText(response, "txnTid"))
        j.put("txnMid", optText(response, "txnMid"))
        j.put("txnDateTime", optText(response, "txnDateTime"))
        // The whole response is nested as a JSON string rather than an object, so any consumer
        // must parse it a second time.
        j.put("castle_response", response.toString())
        return j.toString()
    }

    /**
     * This is an exact comparison, while the error-code checks below ignore case.
     */
    fun isApproved(response: JSONObject): Boolean =
        response.optString("txnReturnCode", "") == "00000000"

    fun userCancelled(response: JSONObject): Boolean =
        response.optString("txnReturnCode", "").equals("E0000008", ignoreCase = true)

    fun deviceBusy(response: JSONObject): Boolean =
        response.optString("txnReturnCode", "").equals("E0000004", ignoreCase = true)

    /**
     * True when the response carries terminal info (app version or host info) with an empty or
     * success return code, i.e. it looks like a get-data reply rather than a payment result.
     */
    fun isIdleGetDataResponse(response: JSONObject): Boolean {
        // The busy code is rejected first, even if terminal info fields are present.
        if (deviceBusy(response)) return false
        val rc = response.optString("txnReturnCode", "")
        // A code of "" or "00000000" passes this check, while "E0000008" returns false.
        if (rc.isNotBlank() && !rc.equals("00000000", ignoreCase = true)) return false
        return response.has("infAppVersion") || response.has("txnHostInfo")
    }

    /** True when the terminal reports a duplicate transaction id. */
    fun duplicateTxnId(response: JSONObject): Boolean =
        response.optString("txnReturnCode", "").equals("E000000E", ignoreCase = true)

    /** Single-line summary of the response for logging. */
    fun responseSummaryForLog(response: JSONObject): String {
        // A "?" here marks a response that has no return code at all.
        val rc = response.optString("txnReturnCode", "?")
        // Newlines are replaced with spaces and the text is cut to 160 characters, so the summary
        // stays on one log line.
        val host = response.optString("txnHostMsg", "").replace('\n', ' ').take(160)
        return buildString {
            append("txnReturnCode=")
            append(rc)
            append(" txnApprovalCode=")
            append(response.optString("txnApprovalCode", ""))
            append(" txnCardBrand=")
            append(response.optString("txnCardBrand", ""))
            append(" txnMaskedCardNum=")
            append(response.optString("txnMaskedCardNum", ""))
            append(" txnStan=")
            append(response.optString("txnStan", ""))
            append(" txnHostMsg=")
            append(host)
        }
    }

    fun userMessage(response: JSONObject): String {
        val rc = response.optString("txnReturnCode", "")
        val host = response.optString("txnHostMsg", "")
        // A non-blank host message takes precedence over the code mapping below.
        if (host.isNotBlank()) return host
        // An unmapped code such as "E0000012" yields "Payment failed (E0000012)".
        return when (rc.uppercase()) {
            "00000000" -> "Approved"
            "E0000008" -> "Cancelled"
            "E0000011" -> "Already voided"
            "E0000004" -> "Terminal busy \u2014 try again"
            "E0000006" -> "Card not presented (timeout)"
            "E0000007" -> "Host timeout"
            "E000000E" -> "Duplicate request ID"
            "E0000009" -> "Declined"
            else -> if (rc.startsWith("E8", ignoreCase = true)) "Declined" else "Payment failed ($rc)"
        }
    }
}
