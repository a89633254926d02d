/*
 * Builds the card-payment details a screen shows for one payment, from the payment agent's JSON
 * and, for one integration, from a receipt object read by reflection. forIntegration parses the
 * JSON once and picks whose field names to use: first the payload's own "integration" value, then
 * a Kinetic shape check, then the caller's integration. It hands the parsed tree to one
 * per-integration parser, then fills every field that parser left null with generic key lookups
 * over the whole tree. All parsers share the helpers below: findString for a depth-bounded search
 * of nested JSON, formatBrand for scheme labels and maskPan for card numbers.
 */
package com.veltevel.ui

import com.veltevel.data.agent.PaymentAgentJson
import com.veltevel.data.nearpay.NearpayLastReceiptStore
import com.veltevel.data.prefs.TillConfigStore.CardPaymentIntegration
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every field except paymentMethodLabel may be null, meaning no usable value was found;
 * forIntegration builds the result with copy so the fallback pass only replaces what the parser
 * left empty.
 */
data class CardPaymentDisplayDetails(
    val paymentMethodLabel: String,
    val maskedCard: String? = null,
    val transactionId: String? = null,
    val completedAtMs: Long? = null,
    val authCode: String? = null,
    val terminalId: String? = null,
    val merchantId: String? = null,
    val aid: String? = null,
    val entryMethod: String? = null,
    val hanDigest: String? = null,
) {
    companion object {
        fun forIntegration(
            integration: CardPaymentIntegration,
            paymentsJson: String?,
            reference: String? = null,
        ): CardPaymentDisplayDetails {
            val paymentMethodLabel = defaultCardLabel(integration)
            // With no JSON there is nothing to parse, so the result carries only the integration's
            // default label and the caller's reference, and the receipt store is never read.
            if (paymentsJson.isNullOrBlank()) {
                return CardPaymentDisplayDetails(
                    paymentMethodLabel = paymentMethodLabel,
                    transactionId = reference,
                )
            }

            // Any parse failure turns into a null root; parsers then fall back to "Card" or
            // "WebLink" and the agent reference, and CASTLE_PAY gets an empty object because its
            // parser calls optString directly.
            val root = runCatching {
                val json = PaymentAgentJson.inflateJsonStrings(JSONObject(paymentsJson))
                // The return value of flattenProviderFields is not used; the same json object is
                // what becomes root.
                PaymentAgentJson.flattenProviderFields(json)
                json
            }.getOrNull()
            // Precedence is payload over shape over configuration. When fromWire yields null, a
            // payload that passes looksLikeKineticPayload is parsed as KINETIC even if the till is
            // set to another integration.
            val payloadIntegration = CardPaymentIntegration.fromWire(root?.optString("integration"))
                ?: if (PaymentAgentJson.looksLikeKineticPayload(root)) {
                    CardPaymentIntegration.KINETIC
                } else {
                    integration
                }

            // The when has no else branch, so adding an integration constant stops this, and
            // defaultCardLabel, from compiling until a branch is added.
            val parsed = when (payloadIntegration) {
                CardPaymentIntegration.CASTLE_PAY -> fromCastleJson(root ?: JSONObject())
                CardPaymentIntegration.PAX_POSITIVE,
                CardPaymentIntegration.PAX_POSITIVE_PLUS,
                -> fromPositiveJson(root, reference)
                CardPaymentIntegration.WEB_LINK -> fromWebLinkJson(root, reference)
                CardPaymentIntegration.RENBEZA_APP -> fromRenbeZaJson(root, reference)
                CardPaymentIntegration.KINETIC -> fromKineticJson(root, reference)
                // NearPay gets the raw string rather than root, so it re-parses without the
                // inflate and flatten steps applied above.
                CardPaymentIntegration.NEAR_PAY -> fromNearPay(reference, paymentsJson)
                // MANUAL reads nothing from the JSON itself, but the fallback pass below can still
                // fill its fields from root.
                CardPaymentIntegration.MANUAL ->
                    CardPaymentDisplayDetails(paymentMethodLabel = "Card", transactionId = reference)
            }

            // Parser values always win. transactionId goes through firstNonBlank, so a blank
            // parsed id falls to extractDisplayReference, then to reference, and becomes null if
            // all three are blank. For authCode, audit_number is tried only after the four
            // approval-code keys.
            return parsed.copy(
                transactionId = firstNonBlank(
                    parsed.transactionId,
                    PaymentAgentJson.extractDisplayReference(root, reference),
                    reference,
                ),
                completedAtMs = parsed.completedAtMs ?: PaymentAgentJson.parseCompletedAtMs(root),
                authCode = parsed.authCode
                    ?: findString(root, "auth_code", "approval_code", "authorisation_code", "authorization_code", "audit_number"),
                terminalId = parsed.terminalId
                    ?: findString(root, "terminal_id", "tid"),
                merchantId = parsed.merchantId
                    ?: findString(root, "merchant_id", "mid"),
                aid = parsed.aid
                    ?: findString(root, "application_id", "aid", "application_identifier"),
                entryMethod = parsed.entryMethod
                    ?: findString(root, "entry_mode", "entry_method", "pos_entry_mode"),
                hanDigest = parsed.hanDigest
                    ?: PaymentAgentJson.extractHanDigest(root),
            )
        }

        /**
         * Reads only top-level keys, with no tree search. A missing key gives "" from optString,
         * and each value is trimmed so that blank becomes null.
         */
        private fun fromCastleJson(json: JSONObject): CardPaymentDisplayDetails {
            val scheme = json.optString("txnCardBrand", "").trim()
            val paymentMethodLabel = formatBrand(scheme) ?: "Card"
            return CardPaymentDisplayDetails(
                paymentMethodLabel = paymentMethodLabel,
                maskedCard = json.optString("txnMaskedCardNum", "").trim().takeIf { it.isNotBlank() },
                transactionId = json.optString("transaction_id", "").trim().takeIf { it.isNotBlank() },
                authCode = json.optString("txnApprovalCode", "").trim().takeIf { it.isNotBlank() },
                terminalId = json.optString("txnTid", "").trim().takeIf { it.isNotBlank() },
            )
        }

        private fun fromNearPay(
            agentReference: String?,
            paymentsJson: String,
        ): CardPaymentDisplayDetails {
            val root = runCatching { JSONObject(paymentsJson) }.getOrNull()
            // The transaction id is taken from intent_uuid, then transaction_id, then the agent
            // reference, whichever is first non-blank.
            val transactionId = root?.optString("intent_uuid", "")?.takeIf { it.isNotBlank() }
                ?: root?.optString("transaction_id", "")?.takeIf { it.isNotBlank() }
                ?: agentReference

            // Scheme and card number come from a shared store rather than from paymentsJson, so
            // they reflect whatever the store held when this runs.
            val receipt = NearpayLastReceiptStore.merchantReceiptData
            val scheme = receipt?.let { obj ->
                readString(obj, "getCardScheme", "getScheme", "getCardBrand", "getPaymentScheme")
            }
            // The result is re-masked even when a getter already returns a masked value:
            // "411111******1234" has digits "4111111234" and becomes "**** **** 1234".
            val maskedCard = receipt?.let { obj ->
                readString(obj, "getPan", "getMaskedPan", "getMaskedCard", "getCardNumber", "getPrimaryAccountNumber")
            }?.let { maskPan(it) }

            return CardPaymentDisplayDetails(
                paymentMethodLabel = formatBrand(scheme) ?: "Card",
                maskedCard = maskedCard,
                transactionId = transactionId,
            )
        }

        private fun fromPositiveJson(
            root: JSONObject?,
            agentReference: String?,
        ): CardPaymentDisplayDetails {
            // Searches the whole tree, so these keys may sit at any nesting depth down to the
            // limit in findStringInTree.
            val card = findString(root, "card_scheme", "card_type", "scheme")
            val pan = findString(root, "card_pan")

            return CardPaymentDisplayDetails(
                paymentMethodLabel = formatBrand(card) ?: "Card",
                maskedCard = pan?.let { maskPan(it) },
                transactionId = findString(root, "transaction_id", "rrn") ?: agentReference,
                authCode = findString(root, "auth_code"),
                terminalId = findString(root, "terminal_id"),
            )
        }

        private fun fromKineticJson(
            root: JSONObject?,
            agentReference: String?,
        ): CardPaymentDisplayDetails {
            // findScheme is used instead of findString because Kinetic payloads are searched with
            // broad keys such as "type" that can hold non-brand words.
            val rawScheme = findScheme(root)
            val pan = findString(
                root,
                "masked_pan", "pan_masked", "account_number",
                "card_number_masked", "masked_card_number", "masked_card", "card_number", "pan",
            )
            return CardPaymentDisplayDetails(
                paymentMethodLabel = formatBrand(rawScheme) ?: "Card",
                maskedCard = pan?.let { maskPan(it) },
                transactionId = findString(root, "transaction_id", "txn_id", "id", "reference") ?: agentReference,
                authCode = findString(root, "auth_code", "approval_code", "authorisation_code", "authorization_code"),
                terminalId = findString(root, "terminal_id", "tid"),
                merchantId = findString(root, "merchant_id", "mid"),
                aid = findString(root, "application_id", "aid", "application_identifier", "icc_application_id"),
                entryMethod = formatEntryMode(
                    findString(root, "entry_mode", "entry_method", "card_read_mode", "pos_entry_mode", "verification_method"),
                ),
                hanDigest = PaymentAgentJson.extractHanDigest(root),
            )
        }

        /**
         * Same shape as the Positive parser, but the label falls back to "WebLink" and the
         * transaction id prefers "uti".
         */
        private fun fromWebLinkJson(
            root: JSONObject?,
            agentReference: String?,
        ): CardPaymentDisplayDetails {
            val card = findString(root, "card_scheme", "card_type", "scheme")
            val pan = findString(root, "card_pan")

            return CardPaymentDisplayDetails(
                paymentMethodLabel = formatBrand(card) ?: "WebLink",
                maskedCard = pan?.let { maskPan(it) },
                transactionId = findString(root, "uti", "transaction_id") ?: agentReference,
                authCode = findString(root, "auth_code"),
                terminalId = findString(root, "terminal_id"),
            )
        }

        private fun fromRenbeZaJson(
            root: JSONObject?,
            agentReference: String?,
        ): CardPaymentDisplayDetails {
            // audit_number serves twice: it is the third choice for the transaction id and the
            // first choice for the auth code.
            val scheme = findString(root, "card_scheme", "card_name", "scheme")
            val pan = findString(root, "card_pan")

            return CardPaymentDisplayDetails(
                paymentMethodLabel = formatBrand(scheme) ?: "Card",
                maskedCard = pan?.let { maskPan(it) },
                transactionId = findString(
                    root,
                    "transaction_id",
                    "request_id",
                    "audit_number",
                    "reference",
                ) ?: agentReference,
                authCode = findString(root, "audit_number", "auth_code"),
                terminalId = findString(root, "terminal_id"),
            )
        }

        /**
         * Only the blank-JSON path uses this; parsed results choose their own fallback labels.
         */
        private fun defaultCardLabel(integration: CardPaymentIntegration): String =
            when (integration) {
                CardPaymentIntegration.CASTLE_PAY,
                CardPaymentIntegration.PAX_POSITIVE,
                CardPaymentIntegration.PAX_POSITIVE_PLUS,
                CardPaymentIntegration.NEAR_PAY,
                CardPaymentIntegration.RENBEZA_APP,
                CardPaymentIntegration.KINETIC,
                CardPaymentIntegration.MANUAL,
                -> "Card"
                CardPaymentIntegration.WEB_LINK -> "WebLink"
            }

        /**
         * Known aliases collapse to one label, compared case-insensitively after trimming: " visa
         * debit " becomes "Visa". Other values keep their case except the first character, so
         * "discover" becomes "Discover" and "JCB" stays "JCB".
         */
        private fun formatBrand(raw: String?): String? {
            val value = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
            return when (value.uppercase()) {
                "MASTER", "MASTERCARD", "MC" -> "Mastercard"
                "VISA DEBIT", "VISA", "VISA CREDIT" -> "Visa"
                "AMERICAN EXPRESS", "AMEX" -> "American Express"
                "MADA" -> "Mada"
                else -> value.replaceFirstChar { ch -> ch.uppercaseChar() }
            }
        }

        /**
         * Lower-case values that findScheme rejects as a brand; a match is checked after
         * lowercasing the raw value.
         */
        private val NOT_SCHEME = setOf(
            "sale", "refund", "void", "purchase",
            "approved", "declined", "cancelled", "canceled", "txn_completed", "txn_status_changed",
            "card", "emv",
        )

        private fun findScheme(root: JSONObject?): String? {
            // findString returns only the first hit, so a rejected value ends the search. If
            // top-level "type" is "sale" and a nested object has "card_scheme": "VISA", the
            // top-level hit wins, this returns null and the label becomes "Card".
            val raw = findString(
                root,
                "card_scheme",
                "scheme",
                "card_type",
                "card_brand",
                "card_label",
                "issuer",
                "issuer_name",
                "application_label",
                "type",
            ) ?: return null
            val normalized = raw.lowercase()
            if (normalized in NOT_SCHEME) return null
            return raw
        }

        private fun formatEntryMode(raw: String?): String? {
            val value = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
            // The order of the checks decides overlaps: "contactless chip" gives "Contactless",
            // "EMV_CHIP" gives "Chip & PIN" and "magstripe" gives "Swipe". Anything else is
            // returned with its first character upper-cased.
            return when {
                value.contains("contactless", ignoreCase = true) ||
                    value.contains("tap", ignoreCase = true) -> "Contactless"
                value.contains("chip", ignoreCase = true) ||
                    value.contains("icc", ignoreCase = true) -> "Chip & PIN"
                value.contains("swipe", ignoreCase = true) ||
                    value.contains("mag", ignoreCase = true) -> "Swipe"
                else -> value.replaceFirstChar { ch -> ch.uppercaseChar() }
            }
        }

        /**
         * Keeps only the last four digits of whatever digits the input has, ignoring spaces and
         * mask characters; with fewer than four digits the raw text is returned unchanged.
         */
        private fun maskPan(raw: String): String {
            val digits = raw.filter { it.isDigit() }
            if (digits.length >= 4) {
                return "**** **** ${digits.takeLast(4)}"
            }
            return raw
        }

        /**
         * Returns the trimmed value, not the original.
         */
        private fun firstNonBlank(vararg values: String?): String? =
            values.map { it?.trim().orEmpty() }.firstOrNull { it.isNotBlank() }

        private fun findString(root: JSONObject?, vararg keys: String): String? =
            root?.let { findStringInTree(it, keys, depth = 0) }

        /**
         * All keys are tried, in argument order, on the current node before any child is searched,
         * so a shallow match beats a deeper, earlier-listed key. Children are visited in the
         * node's key iteration order, and the literal text "null" counts as absent.
         */
        private fun findStringInTree(node: JSONObject, keys: Array<out String>, depth: Int): String? {
            for (key in keys) {
                val value = node.optString(key, "").trim()
                if (value.isNotBlank() && !value.equals("null", ignoreCase = true)) {
                    return value
                }
            }
            // The check comes after the node's own keys, so a node at depth 5 is still read but
            // its children are not.
            if (depth >= 5) return null
            val it = node.keys()
            while (it.hasNext()) {
                when (val value = node.opt(it.next())) {
                    is JSONObject -> findStringInTree(value, keys, depth + 1)?.let { return it }
                    is JSONArray -> {
                        for (i in 0 until value.length()) {
                            // Array elements that are not objects are skipped.
                            findStringInTree(value.optJSONObject(i) ?: continue, keys, depth + 1)
                                ?.let { return it }
                        }
                    }
                    is String -> {
                        val trimmed = value.trim()
                        // String values that look like a JSON object are parsed and searched one
                        // level deeper; text that fails to parse is ignored.
                        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                            runCatching { JSONObject(trimmed) }.getOrNull()
                                ?.let { findStringInTree(it, keys, depth + 1) }
                                ?.let { return it }
                        }
                    }
                }
            }
            return null
        }

        /**
         * Calls each named public no-argument method in turn. A missing method, a thrown
         * exception, a non-String result or a blank string all move on to the next name.
         */
        private fun readString(target: Any, vararg methodNames: String): String? {
            for (name in methodNames) {
                val value = runCatching {
                    target.javaClass.getMethod(name).invoke(target) as? String
                }.getOrNull()?.trim()
                if (!value.isNullOrBlank()) {
                    return value
                }
            }
            return null
        }
    }
}
