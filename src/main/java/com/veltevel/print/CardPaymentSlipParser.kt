/*
 * Turns a card payment result, held as a JSON string, into either a full printable slip (build) or
 * a list of label/value rows (paymentDetailRows). Both go through extractEmvFields, which picks
 * one provider reader in this order: the integration named in the payload, then a Kinetic-shaped
 * payload, then the caller's configured integration. Each reader fills an EmvFields with whatever
 * keys it finds. Shared helpers drop placeholder text, map scheme and entry mode to fixed slip
 * wording, mask the PAN and search nested JSON to a fixed depth. The object keeps no state of its
 * own; only the NearPay path reads outside state, and only when build asks for it.
 */
package com.veltevel.print

import com.veltevel.compliance.receipts.ReceiptHeaderComposer
import com.veltevel.data.agent.PaymentAgentJson
import com.veltevel.data.nearpay.NearpayLastReceiptStore
import com.veltevel.data.prefs.TillConfigStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Extracts EMV / acquirer receipt fields from provider callback payloads (Castle, NearPay, Pax, web link,
 * RenbeZa, Kinetic) and builds card payment slips from them.
 */
object CardPaymentSlipParser {

    /**
     * Builds the slip in one pass: the amount's sign picks SALE or REFUND, the venue header
     * supplies name and address, and extracted EMV fields fill the card details. The copy type
     * picks the footer wording and whether the basket is attached. A missing tid falls back to the
     * configured Castle terminal id, and a missing receipt number falls back to the cleaned caller
     * reference.
     */
    fun build(
        store: TillConfigStore,
        integration: TillConfigStore.CardPaymentIntegration,
        paymentsJson: String?,
        reference: String?,
        amountGbp: Double,
        copyType: CardPaymentSlip.CopyType,
        basketReceipt: EpsonEscPosPrinter.Receipt? = null,
    ): CardPaymentSlip {
        val loggedAt = Date()
        // The -0.001 threshold keeps tiny negative rounding noise as a sale; for example, -0.0004
        // prints SALE 0.0004, while -5.00 prints REFUND 5.00.
        var transactionType = if (amountGbp < -0.001) "REFUND" else "SALE"
        // The slip always shows a non-negative amount; the direction is carried only by
        // transactionType.
        val amount = kotlin.math.abs(amountGbp)

        val headerLines = ReceiptHeaderComposer.venueHeaderLines(store)
        // Blank or placeholder header lines are dropped before choosing, so the first surviving
        // line becomes the merchant name and the rest become address lines. With no surviving
        // lines, the name is MERCHANT and there is no address.
        val headerValues = headerLines.mapNotNull { line ->
            cleanSlipValue(line.text)
        }
        val merchantName = headerValues.firstOrNull() ?: "MERCHANT"
        val addressLines = headerValues.drop(1)

        // Passing true lets the NearPay reader use the last receipt held in
        // NearpayLastReceiptStore, which paymentDetailRows does not do.
        val emv = extractEmvFields(integration, paymentsJson, reference, includeLastReceiptState = true)
        // A null payload, invalid JSON, a thrown parse or no time from the parser all fall back to
        // the moment build was called.
        val paymentDate = paymentsJson?.let {
            runCatching { PaymentAgentJson.parseCompletedAtMs(JSONObject(it)) }.getOrNull()
        }?.let { Date(it) } ?: loggedAt

        // Both formats use Locale.UK and the formatter's default time zone: day/month/four-digit
        // year, and 24-hour time with seconds.
        val dateText = SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(paymentDate)
        val timeText = SimpleDateFormat("HH:mm:ss", Locale.UK).format(paymentDate)

        return CardPaymentSlip(
            copyType = copyType,
            merchantName = merchantName,
            merchantAddressLines = addressLines,
            mid = emv.mid,
            tid = emv.tid ?: cleanSlipValue(store.castlePayTerminalId),
            dateStr = dateText,
            timeStr = timeText,
            receiptNumber = emv.receiptNumber ?: cleanSlipValue(reference),
            batchNumber = emv.batchNumber,
            transactionType = transactionType,
            cardScheme = emv.cardScheme,
            panMasked = emv.panMasked,
            applicationLabel = emv.applicationLabel,
            aid = emv.aid,
            entryMethod = emv.entryMethod,
            amountGbp = amount,
            authCode = emv.authCode,
            responseCode = emv.responseCode,
            cvmResult = emv.cvmResult,
            footerLegend = when (copyType) {
                CardPaymentSlip.CopyType.MERCHANT -> "*** MERCHANT COPY ***"
                CardPaymentSlip.CopyType.CUSTOMER -> "*** CUSTOMER COPY ***"
            },
            footerNote = when (copyType) {
                CardPaymentSlip.CopyType.MERCHANT -> "Please retain for your records"
                CardPaymentSlip.CopyType.CUSTOMER -> "Please keep this receipt"
            },
            basketReceipt = if (copyType == CardPaymentSlip.CopyType.CUSTOMER) basketReceipt else null,
        )
    }

    /** Card detail rows (scheme, PAN, AID, ref, …); empty when the payload carries no card details. */
    fun paymentDetailRows(
        store: TillConfigStore,
        integration: TillConfigStore.CardPaymentIntegration,
        paymentsJson: String?,
        reference: String?,
    ): List<Pair<String, String>> {
        // Unlike build, a missing payload yields no rows, and any exception thrown during
        // extraction also becomes an empty list.
        if (paymentsJson.isNullOrBlank()) return emptyList()
        val emv = runCatching {
            extractEmvFields(integration, paymentsJson, reference, includeLastReceiptState = false)
        }.getOrNull() ?: return emptyList()
        // A payload that parses but gives none of these seven fields counts as having no card
        // details; a receipt number, batch, response or CVM on its own does not produce rows.
        if (emv.cardScheme.isNullOrBlank() &&
            emv.panMasked.isNullOrBlank() &&
            emv.authCode.isNullOrBlank() &&
            emv.aid.isNullOrBlank() &&
            emv.entryMethod.isNullOrBlank() &&
            emv.mid.isNullOrBlank() &&
            emv.tid.isNullOrBlank()
        ) return emptyList()
        // Uses the same terminal id fallback as build, so both outputs show the same TID.
        val tid = emv.tid ?: cleanSlipValue(store.castlePayTerminalId)
        val rows = mutableListOf<Pair<String, String>>()
        emv.cardScheme?.let { rows.add("CARD" to it) }
        // Rows are added in print order and only for non-null values. The APP row that follows
        // needs a label and appends the AID in parentheses when present, for example VISA DEBIT
        // (X); an AID without a label is not shown.
        emv.panMasked?.let { rows.add("PAN" to it) }
        (emv.applicationLabel?.let { label ->
            emv.aid?.let { "$label ($it)" } ?: label
        })?.let { rows.add("APP" to it) }
        emv.entryMethod?.let { rows.add("METHOD" to it) }
        emv.authCode?.let { rows.add("AUTH CODE" to it) }
        emv.mid?.let { rows.add("MID" to it) }
        tid?.let { rows.add("TID" to it) }
        (emv.receiptNumber ?: cleanSlipValue(reference))?.let { rows.add("REF NO" to it) }
        // REF NO prefers the provider's receipt number and otherwise uses the cleaned caller
        // reference.
        return rows
    }

    /**
     * Every field is nullable and defaults to null, so each reader sets only what its provider
     * supplies and the slip prints only what is present.
     */
    private data class EmvFields(
        val mid: String? = null,
        val tid: String? = null,
        val receiptNumber: String? = null,
        val batchNumber: String? = null,
        val cardScheme: String? = null,
        val panMasked: String? = null,
        val applicationLabel: String? = null,
        val aid: String? = null,
        val entryMethod: String? = null,
        val authCode: String? = null,
        val responseCode: String? = null,
        val cvmResult: String? = null,
    )

    /**
     * Parses the payload once, then expands embedded JSON strings and flattens provider fields
     * through PaymentAgentJson before choosing a reader. A parse failure leaves root null, so
     * Castle falls back to the reference alone and the other readers receive the raw text.
     */
    private fun extractEmvFields(
        integration: TillConfigStore.CardPaymentIntegration,
        paymentsJson: String?,
        reference: String?,
        includeLastReceiptState: Boolean,
    ): EmvFields {
        val root = paymentsJson?.let { raw ->
            runCatching {
                PaymentAgentJson.inflateJsonStrings(JSONObject(raw)).also {
                    PaymentAgentJson.flattenProviderFields(it)
                }
            }.getOrNull()
        }
        /**
         * A recognised integration value inside the payload wins over the caller's argument, so a
         * stored payment made through another provider is still read with that provider's keys.
         */
        val effectiveIntegration = TillConfigStore.CardPaymentIntegration.fromWire(
            root?.optString("integration"),
        ) ?: if (PaymentAgentJson.looksLikeKineticPayload(root)) {
            TillConfigStore.CardPaymentIntegration.KINETIC
        } else {
            integration
        }
        /**
         * Readers other than Castle get the expanded JSON re-serialised, so they see the same keys
         * Castle does. If parsing failed they get the original text, their own parse also fails,
         * and most fields come out null.
         */
        val json = root?.toString() ?: paymentsJson
        return when (effectiveIntegration) {
            // Castle reads the parsed object directly; if reading throws, the slip keeps only the
            // reference.
            TillConfigStore.CardPaymentIntegration.CASTLE_PAY ->
                root?.let { runCatching { fromCastleJson(it) }.getOrNull() }
                    ?: EmvFields(receiptNumber = reference)

            TillConfigStore.CardPaymentIntegration.NEAR_PAY ->
                fromNearPay(json, reference, includeLastReceiptState)

            TillConfigStore.CardPaymentIntegration.PAX_POSITIVE,
            TillConfigStore.CardPaymentIntegration.PAX_POSITIVE_PLUS,
            -> json?.let { fromPositiveJson(it, reference) } ?: EmvFields(receiptNumber = reference)

            TillConfigStore.CardPaymentIntegration.WEB_LINK ->
                json?.let { fromWebLinkJson(it, reference) } ?: EmvFields(receiptNumber = reference)

            TillConfigStore.CardPaymentIntegration.RENBEZA_APP ->
                json?.let { fromRenbeZaJson(it, reference) } ?: EmvFields(receiptNumber = reference)

            TillConfigStore.CardPaymentIntegration.KINETIC ->
                json?.let { fromKineticJson(it, reference) } ?: EmvFields(receiptNumber = reference)

            // Manual payments carry no card data, so only the caller's reference is kept.
            TillConfigStore.CardPaymentIntegration.MANUAL ->
                EmvFields(receiptNumber = reference)
        }
    }

    /**
     * Fields may sit under castle_response or at the top level. Only an exact match of the
     * all-zero return code string counts as approved; then the approval code is kept and a fixed
     * success CVM line is used, and otherwise the host message fills the CVM slot. The STAN serves
     * as both receipt and batch number, with transaction_id as the receipt fallback. The scheme
     * doubles as the application label, and the AID stays null.
     */
    private fun fromCastleJson(json: JSONObject): EmvFields {
        val cast = json.optJSONObject("castle_response") ?: json
        fun s(key: String) = cleanSlipValue(cast.optString(key, ""))
        val scheme = formatScheme(s("txnCardBrand"))
        val pan = maskPan(s("txnMaskedCardNum"))
        val entry = formatEntryMode(s("txnEntryMode"))
        val responseCode = s("txnReturnCode")
        val approved = responseCode == "00000000"
        return EmvFields(
            mid = s("txnMid"),
            tid = s("txnTid"),
            receiptNumber = s("txnStan") ?: cleanSlipValue(json.optString("transaction_id", "")),
            batchNumber = s("txnStan"),
            cardScheme = scheme,
            panMasked = pan,
            applicationLabel = scheme,
            aid = null,
            entryMethod = entry,
            authCode = if (approved) s("txnApprovalCode") else null,
            responseCode = responseCode,
            cvmResult = if (approved) "PIN VERIFIED - TRANSACTION OK" else s("txnHostMsg"),
        )
    }

    /**
     * Card details come only from the last merchant receipt object, read by getter name, never
     * from the payload. The payload supplies intent_uuid as the receipt number and status as the
     * response code. With includeLastReceiptState false, every card field is null.
     */
    private fun fromNearPay(paymentsJson: String?, reference: String?, includeLastReceiptState: Boolean): EmvFields {
        val fromJson = paymentsJson?.let { runCatching { JSONObject(it) }.getOrNull() }
        val receiptState = if (includeLastReceiptState) NearpayLastReceiptStore.merchantReceiptData else null
        val receiptScheme = receiptState?.let {
            readString(it, "getCardScheme", "getScheme", "getCardBrand", "getPaymentScheme")
        }
        val scheme = formatScheme(receiptScheme)
        val pan = receiptState?.let {
            readString(it, "getPan", "getMaskedPan", "getMaskedCard", "getCardNumber")
        }
        val aid = receiptState?.let { readString(it, "getAid", "getApplicationId", "getApplicationIdentifier") }
        // When no label getter answers, the formatted scheme serves as the application label.
        val appLabel = receiptState?.let { readString(it, "getApplicationLabel", "getCardScheme") } ?: scheme
        val auth = receiptState?.let {
            readString(it, "getApprovalCode", "getAuthCode", "getAuthorizationCode")
        }
        val entry = formatEntryMode(
            receiptState?.let { readString(it, "getEntryMode", "getCardReadMode", "getVerificationMethod") },
        )
        // If no CVM getter returns a value but an auth code exists, the fixed PIN VERIFIED line is
        // used instead.
        val cvm = receiptState?.let {
            readString(it, "getCvm", "getCardholderVerificationMethod", "getVerificationResult")
        } ?: if (!auth.isNullOrBlank()) "PIN VERIFIED - TRANSACTION OK" else null

        // The intent id replaces the caller's reference as the receipt number whenever it is
        // present and not a placeholder.
        val intentUuid = cleanSlipValue(fromJson?.optString("intent_uuid", ""))
        return EmvFields(
            receiptNumber = intentUuid ?: reference,
            cardScheme = scheme,
            panMasked = maskPan(pan),
            applicationLabel = appLabel,
            aid = aid,
            entryMethod = entry,
            authCode = auth,
            responseCode = fromJson?.optString("status", "")?.takeIf { it.isNotBlank() },
            cvmResult = cvm,
        )
    }

    /**
     * Each key list is tried in order at every level of findString's search, and the first usable
     * value wins; for example, transaction_id, then rrn, then the caller's reference.
     */
    private fun fromPositiveJson(raw: String, reference: String?): EmvFields {
        val root = runCatching { JSONObject(raw) }.getOrNull()
        fun s(vararg keys: String) = findString(root, *keys)
        return EmvFields(
            mid = s("merchant_id"),
            tid = s("terminal_id"),
            receiptNumber = s("transaction_id", "rrn") ?: reference,
            cardScheme = formatScheme(s("card_scheme", "card_type")),
            panMasked = maskPan(s("card_pan")),
            authCode = s("auth_code"),
            responseCode = s("response_code"),
        )
    }

    /**
     * Same shape as the Positive reader, but it also accepts camelCase and shorter key names and
     * prefers uti for the receipt number.
     */
    private fun fromWebLinkJson(raw: String, reference: String?): EmvFields {
        val root = runCatching { JSONObject(raw) }.getOrNull()
        fun s(vararg keys: String) = findString(root, *keys)
        return EmvFields(
            mid = s("merchant_id"),
            tid = s("terminal_id"),
            receiptNumber = s("uti", "transaction_id") ?: reference,
            cardScheme = formatScheme(s("card_scheme", "scheme", "card_type")),
            panMasked = maskPan(s("card_pan", "maskedPan", "pan")),
            authCode = s("auth_code", "approvalCode"),
            responseCode = s("response_code", "responseCode"),
        )
    }

    /**
     * The entry method is always CONTACTLESS. A true "approved" flag gives response code 00 and a
     * contactless OK line; otherwise both stay null. audit_number is used as the auth code and as
     * the third choice for receipt number.
     */
    private fun fromRenbeZaJson(raw: String, reference: String?): EmvFields {
        val root = runCatching { JSONObject(raw) }.getOrNull()
        fun s(vararg keys: String) = findString(root, *keys)
        val approved = root?.optBoolean("approved", false) == true
        val scheme = formatScheme(s("card_scheme", "card_name", "scheme"))
        return EmvFields(
            tid = s("terminal_id"),
            receiptNumber = s("transaction_id", "request_id", "audit_number") ?: reference,
            batchNumber = s("batch_number"),
            cardScheme = scheme,
            panMasked = maskPan(s("card_pan")),
            applicationLabel = s("card_name") ?: scheme,
            aid = s("aid"),
            entryMethod = "CONTACTLESS",
            authCode = s("audit_number"),
            responseCode = if (approved) "00" else null,
            cvmResult = if (approved) "CONTACTLESS - TRANSACTION OK" else null,
        )
    }

    /**
     * Generic keys such as "type" can hold the transaction kind or outcome, so the first value
     * found is rejected if it equals sale, refund, approved or declined (ignoring case). This
     * leaves the scheme null rather than printing SALE as the card; later keys are not tried after
     * a rejection.
     */
    private fun fromKineticJson(raw: String, reference: String?): EmvFields {
        val root = runCatching { JSONObject(raw) }.getOrNull()
        fun s(vararg keys: String) = findString(root, *keys)
        val schemeRaw = s(
            "card_scheme",
            "scheme",
            "card_type",
            "card_brand",
            "card_label",
            "issuer",
            "application_label",
            "type",
        )?.takeIf { v ->
            !v.equals("sale", ignoreCase = true) &&
                !v.equals("refund", ignoreCase = true) &&
                !v.equals("approved", ignoreCase = true) &&
                !v.equals("declined", ignoreCase = true)
        }
        val scheme = formatScheme(schemeRaw)
        val pan = s("masked_pan", "pan_masked", "account_number", "card_number_masked", "masked_card_number", "masked_card", "pan")
        val aid = s("aid", "application_id", "application_identifier", "icc_application_id")
        val appLabel = s("application_label", "app_label", "application_preferred_name", "app_preferred_name") ?: scheme
        val auth = s("auth_code", "approval_code", "authorisation_code", "authorization_code")
        val entry = formatEntryMode(
            s("entry_mode", "entry_method", "card_read_mode", "verification_method", "pos_entry_mode"),
        )
        // As in the NearPay reader, an auth code with no CVM value produces the fixed PIN VERIFIED
        // line.
        val cvm = s("cvm", "cvm_result", "cvm_results", "cardholder_verification_method") ?: if (!auth.isNullOrBlank()) {
            "PIN VERIFIED - TRANSACTION OK"
        } else {
            null
        }
        return EmvFields(
            mid = s("merchant_id", "mid"),
            tid = s("terminal_id", "tid"),
            receiptNumber = s("transaction_id", "txn_id", "id") ?: reference,
            batchNumber = s("batch_number", "batch", "batch_no"),
            cardScheme = scheme,
            panMasked = maskPan(pan),
            applicationLabel = appLabel,
            aid = aid,
            entryMethod = entry,
            authCode = auth,
            responseCode = s("result_code", "response_code", "result"),
            cvmResult = cvm,
        )
    }

    /**
     * Blank gives null, and known names map to fixed wording: for example, mc gives MASTERCARD,
     * Visa gives VISA DEBIT, and any unknown name is simply uppercased.
     */
    private fun formatScheme(raw: String?): String? {
        val v = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return when (v.uppercase(Locale.UK)) {
            "MASTERCARD", "MC" -> "MASTERCARD"
            "VISA" -> "VISA DEBIT"
            "AMEX", "AMERICAN EXPRESS" -> "AMEX"
            "MADA" -> "MADA"
            else -> v.uppercase(Locale.UK)
        }
    }

    /**
     * Substring checks run in order, ignoring case, and the first match wins, so "chip tap" gives
     * CONTACTLESS. Anything unmatched is uppercased as is.
     */
    private fun formatEntryMode(raw: String?): String? {
        val v = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return when {
            v.contains("contactless", ignoreCase = true) || v.contains("tap", ignoreCase = true) ->
                "CONTACTLESS"
            v.contains("chip", ignoreCase = true) || v.contains("icc", ignoreCase = true) ->
                "CHIP & PIN"
            v.contains("swipe", ignoreCase = true) || v.contains("mag", ignoreCase = true) ->
                "SWIPE"
            else -> v.uppercase(Locale.UK)
        }
    }

    /**
     * Always prints twelve asterisks before the last four digits, whatever the original length;
     * for example, "1234 **** **** 5678" becomes ************5678. With fewer than four digits,
     * the trimmed input is returned, or null if it is blank.
     */
    private fun maskPan(raw: String?): String? {
        val digits = raw?.filter { it.isDigit() } ?: return null
        if (digits.length < 4) return raw?.trim()?.takeIf { it.isNotBlank() }
        return "*".repeat(12) + digits.takeLast(4)
    }

    /**
     * Calls each public no-argument method by name through reflection. A missing method, a thrown
     * exception or a non-String result counts as null and the next name is tried; the first value
     * that survives cleanSlipValue wins.
     */
    private fun readString(receiver: Any, vararg methodNames: String): String? {
        for (name in methodNames) {
            val value = runCatching {
                receiver.javaClass.getMethod(name).invoke(receiver) as? String
            }.getOrNull()
            cleanSlipValue(value)?.let { return it }
        }
        return null
    }

    /**
     * Trims the input, then treats empty text and the words undefined, nan, null and (null), in
     * any case, as absent.
     */
    private fun cleanSlipValue(raw: String?): String? {
        val v = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val lower = v.lowercase(Locale.UK)
        if (lower == "undefined" || lower == "nan" || lower == "null" || lower == "(null)") {
            return null
        }
        return v
    }

    private fun findString(root: JSONObject?, vararg keys: String): String? {
        if (root == null) return null
        return findStringInTree(root, keys, 0)
    }

    /**
     * Depth-first search: all keys are checked on the current object before any child is searched,
     * and children are visited in the order keys() returns. As a result, a match deep inside an
     * earlier child beats a shallow match in a later child, and a later key at the top beats an
     * earlier key that is nested. Only object elements of arrays are searched, and strings shaped
     * like JSON objects are parsed and searched too.
     */
    private fun findStringInTree(node: JSONObject, keys: Array<out String>, depth: Int): String? {
        for (key in keys) {
            if (!node.has(key)) continue
            val value = cleanSlipValue(node.optString(key, ""))
            if (value != null) return value
        }
        // Objects at the maximum depth still have their keys checked but are not descended into,
        // so the search covers at most five levels including the root.
        if (depth >= MAX_SEARCH_DEPTH) return null
        val iter = node.keys()
        while (iter.hasNext()) {
            val value = node.opt(iter.next())
            when (value) {
                is JSONObject -> {
                    findStringInTree(value, keys, depth + 1)?.let { return it }
                }
                is JSONArray -> {
                    for (i in 0 until value.length()) {
                        val child = value.optJSONObject(i) ?: continue
                        findStringInTree(child, keys, depth + 1)?.let { return it }
                    }
                }
                is String -> {
                    val trimmed = value.trim()
                    if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                        runCatching { JSONObject(trimmed) }.getOrNull()?.let { nested ->
                            findStringInTree(nested, keys, depth + 1)?.let { return it }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * The root counts as depth 0, so this limit allows four levels of nesting below it.
     */
    private const val MAX_SEARCH_DEPTH = 4
}
