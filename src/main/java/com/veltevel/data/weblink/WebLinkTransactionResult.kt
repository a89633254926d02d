/*
 * Turns a loosely keyed Web Link JSON response into one immutable result, trying several
 * alternative key names for each field and keeping the first usable string. fromJson is the single
 * entry point: it reads the approval and cancellation flags, then sorts a response that is neither
 * approved nor cancelled into declined or still in progress using the response code and status.
 * The customer prompt comes from a separate ordered search over scalar keys, a string array, a
 * nested object and finally "message", rejecting any candidate with error-like wording.
 */
package com.veltevel.data.weblink

import org.json.JSONObject

/**
 * Parsed Web Link transaction response fields.
 *
 * [customerPrompt] holds display text only and ignores error-sounding host copy.
 */
data class WebLinkTransactionResult(
    val uti: String?,
    val transApproved: Boolean,
    val transCancelled: Boolean,
    /** Neither approved, cancelled nor explicitly declined. */
    val inProgress: Boolean,
    val amountMinor: Long?,
    val authCode: String?,
    val responseCode: String?,
    val cardPan: String?,
    val cardScheme: String?,
    val terminalId: String?,
    val merchantId: String?,
    val errorText: String?,
    /** Best-effort display text for the customer / cashier. */
    val customerPrompt: String?,
    val rawSummary: String,
) {
    companion object {
        /**
         * Keys are tried in the order given; a value that is blank after trimming, or equals
         * "null" in any letter case, is skipped, so a missing field and a literal null both end as
         * null.
         */
        private fun JSONObject.firstText(vararg keys: String): String? {
            for (k in keys) {
                val v = optString(k, "").trim()
                if (v.isNotEmpty() && !v.equals("null", ignoreCase = true)) return v
            }
            return null
        }

        /**
         * Missing keys count as false, so the result is true only when at least one listed key
         * reads as true.
         */
        private fun JSONObject.anyFlag(vararg keys: String): Boolean =
            keys.any { optBoolean(it, false) }

        fun fromJson(json: JSONObject): WebLinkTransactionResult {
            val approved = json.anyFlag("transApproved", "approved", "authorised", "authorized")
            val cancelled = json.anyFlag("transCancelled", "cancelled", "canceled")
            val statusUpper = json.firstText("status", "transactionStatus", "transStatus")?.uppercase()
            val responseCode = json.firstText("responseCode", "respCode", "resultCode")
            // Declined needs both flags false plus either a non-empty response code other than
            // "00"/"000" that does not contain "PEND", or a status containing DECLIN or FAIL, or
            // equal to REJECTED. For example, code "05" counts as declined, while code "PEND01"
            // with no status does not.
            val declinedExplicit = approved == false &&
                cancelled == false &&
                (
                    (!responseCode.isNullOrEmpty() && responseCode != "00" && responseCode != "000" && !responseCode.contains("PEND", ignoreCase = true)) ||
                        (statusUpper?.let { s ->
                            s.contains("DECLIN") || s.contains("FAIL") || s == "REJECTED"
                        } == true)
                    )
            // Everything not approved, cancelled or declined counts as in progress, including a
            // response with no code and no status at all.
            val inProgress = approved == false &&
                cancelled == false &&
                !declinedExplicit
            // When "amountTrans" is present it decides alone: a zero, negative or non-numeric
            // value gives null rather than falling back to "amount".
            val amountMinor = when {
                json.has("amountTrans") -> json.optLong("amountTrans").takeIf { it > 0L }
                json.has("amount") -> json.optLong("amount").takeIf { it > 0L }
                else -> null
            }
            val uti = json.firstText("uti", "UTI", "transactionUti")
            val customerPrompt = extractCustomerPrompt(json)
            // The summary always carries the uti ("?" when absent) and both flags; code and status
            // appear only when found, e.g. "uti=? approved=false cancelled=false".
            val summary = buildString {
                append("uti=").append(uti ?: "?")
                responseCode?.let { append(" code=").append(it) }
                statusUpper?.let { append(" status=").append(it) }
                append(" approved=").append(approved)
                append(" cancelled=").append(cancelled)
            }
            return WebLinkTransactionResult(
                uti = uti,
                transApproved = approved,
                transCancelled = cancelled,
                inProgress = inProgress,
                amountMinor = amountMinor,
                authCode = json.firstText("authCode", "approvalCode", "authorisationCode"),
                responseCode = responseCode,
                cardPan = json.firstText("cardPan", "maskedPan", "pan", "cardNumber"),
                cardScheme = json.firstText("cardScheme", "cardType", "scheme"),
                terminalId = json.firstText("terminalId", "tid"),
                merchantId = json.firstText("merchantId", "mid"),
                errorText = json.firstText("errorText", "message", "hostMessage", "displayMessage"),
                customerPrompt = customerPrompt,
                rawSummary = summary,
            )
        }

        /**
         * Applies the same skipping rule as firstText: blank values and "null" in any case are
         * passed over.
         */
        private fun JSONObject.scalarPromptText(vararg keys: String): String? {
            for (k in keys) {
                val v = optString(k, "").trim()
                if (v.isNotEmpty() && !v.equals("null", ignoreCase = true)) return v
            }
            return null
        }

        /**
         * Returns null when the key is not an array or every element trims to empty; otherwise
         * keeps the non-empty trimmed elements in order, one per line.
         */
        private fun JSONObject.arrayJoinNonEmpty(key: String): String? {
            val arr = optJSONArray(key) ?: return null
            val parts = buildList {
                for (i in 0 until arr.length()) {
                    val t = arr.optString(i).trim()
                    if (t.isNotEmpty()) add(t)
                }
            }
            val s = parts.joinToString("\n")
            return s.takeIf { it.isNotBlank() }
        }

        /**
         * Display line for cashier / customer.
         * Only returns text that does not look like an error.
         */
        private fun extractCustomerPrompt(json: JSONObject): String? {
            json.scalarPromptText(
                "displayMessage",
                "displayText",
                "display_message",
                "customerMessage",
                "customerDisplayMessage",
                "cardholderMessage",
                "cardholderPrompt",
                "prompt",
                "userMessage",
                "transDisplayText",
                "messageText",
                "screenMessage",
                "statusMessage",
            )?.takeIf { looksLikeError(it).not() }?.let { return it }

            // The array form is consulted only after every scalar key failed or was rejected as
            // error-like.
            json.arrayJoinNonEmpty("displayText")?.takeIf { looksLikeError(it).not() }?.let { return it }

            json.optJSONObject("display")?.let { d ->
                d.scalarPromptText("message", "text", "displayMessage", "displayText")
                    ?.takeIf { looksLikeError(it).not() }
                    ?.let { return it }
            }

            // "message" is tried last because errorText also reads it; a non-error message can
            // therefore appear both as errorText and as the prompt.
            json.scalarPromptText("message")
                ?.takeIf { looksLikeError(it).not() }
                ?.let { return it }

            return null
        }

        /**
         * Matches case-insensitive substrings, so "Transaction cancelled" and "Card not
         * authorised" are rejected, while "Please insert card" passes.
         */
        private fun looksLikeError(text: String): Boolean {
            val u = text.lowercase()
            return u.contains("declin") ||
                u.contains("failed") ||
                u.contains("error") ||
                u.contains("timeout") ||
                u.contains("cancel") ||
                u.contains("not author")
        }
    }
}
