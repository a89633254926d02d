/*
 * Converts payment-agent sessions to JSON result records and parses such records, and progress
 * updates, back into typed objects. It also digs values out of provider payloads whose layout
 * varies: the captured amount, a HAN digest, a display reference and a completion time. Lookups go
 * through findValue, which searches nested objects and JSON held in strings, or through text,
 * which treats JSON null, blank and null-like tokens as absent. inflateJsonStrings and
 * flattenProviderFields change the payload in place. Run inflateJsonStrings first if provider
 * responses stored as strings are to be flattened.
 */
package com.veltevel.data.agent

import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wire JSON of the payment agent: results and progress exchanged between tills, and the provider
 * payloads ("payments json") a card capture stores with its sale.
 */
object PaymentAgentJson {

    /** Keys under which a provider's own response sits inside a stored payments json. */
    private val PROVIDER_KEYS = listOf(
        "payments_json",
        "provider_response",
        "native_response",
        "castle_response",
        "weblink_response",
        "kinetic_response",
    )

    /**
     * Snake- and camel-case spellings, tried in this order; the first non-empty value that is not
     * a null token wins.
     */
    private val HAN_KEYS = listOf("han_digest", "hans_digest", "hanDigest", "hansDigest")

    /**
     * Priority order for extractDisplayReference, which checks only the top level of the payload.
     */
    private val REFERENCE_KEYS = listOf("transaction_id", "uti", "provider_txn_id", "txn_id", "rrn", "trans_uuid")

    /**
     * Writes the session amount both as amount and as requested_amount. The captured amount comes
     * from the payments json, or falls back to the session amount. Null optional fields are left
     * out, so parseResult reads them back as null.
     */
    fun resultToJson(session: PaymentAgentSession): JSONObject {
        val captured = extractCapturedAmount(session.paymentsJson, session.amount)
        return JSONObject().apply {
            put("trans_uuid", session.transUuid)
            put("type", session.type.wire)
            put("status", session.status.wire)
            put("amount", session.amount)
            put("requested_amount", session.amount)
            put("captured_amount", captured)
            put("discount_amount", session.discountAmount)
            put("currency", session.currency)
            put("provider", session.provider)
            session.providerTxnId?.let { put("provider_txn_id", it) }
            session.paymentsJson?.let { put("payments_json", it) }
            session.message?.let { put("message", it) }
            session.tillId?.let { put("till_id", it) }
            session.agentTillId?.let { put("agent_till_id", it) }
            session.reference?.let { put("reference", it) }
            // The completion time is written both as epoch ms and as an ISO-8601 instant;
            // parseCompletedAtMs prefers the ms value.
            session.completedAtMs?.let {
                put("completed_at_ms", it)
                put("completed_at", Instant.ofEpochMilli(it).toString())
            }
        }
    }

    /**
     * A transaction's result record (as [resultToJson] writes it, at any status), or null when
     * [json] is none, e.g. a progress update, which carries no amount.
     */
    fun parseResult(json: JSONObject): PaymentAgentResult? {
        val transUuid = json.optString("trans_uuid", "").trim().takeIf { it.isNotEmpty() } ?: return null
        val status = PaymentAgentStatus.fromWire(json.optString("status", "")) ?: return null
        // Progress updates carry no amount; this check is what tells a result record apart from a
        // progress update.
        if (!json.has("amount")) return null
        // A NaN amount is read as 0.0.
        val amount = json.optDouble("amount", 0.0).takeUnless { it.isNaN() } ?: 0.0
        // payments_json may arrive as a nested object or as a JSON string; a string that does not
        // parse gives null.
        val paymentsJson = json.optJSONObject("payments_json")
            ?: json.optString("payments_json", "").takeIf { it.isNotBlank() }?.let {
                runCatching { JSONObject(it) }.getOrNull()
            }
        // A blank provider becomes "agent". Missing requested and captured amounts default to
        // amount, so {"amount":12.5} parses with requested 12.5, captured 12.5 and discount 0.0.
        return PaymentAgentResult(
            transUuid = transUuid,
            status = status,
            amount = amount,
            currency = json.optString("currency", ""),
            provider = json.optString("provider", "").ifBlank { "agent" },
            providerTxnId = text(json, "provider_txn_id"),
            paymentsJson = paymentsJson,
            message = text(json, "message"),
            completedAt = text(json, "completed_at"),
            requestedAmount = json.optDouble("requested_amount", amount).takeUnless { it.isNaN() } ?: amount,
            capturedAmount = json.optDouble("captured_amount", amount).takeUnless { it.isNaN() } ?: amount,
            discountAmount = json.optDouble("discount_amount", 0.0).takeUnless { it.isNaN() } ?: 0.0,
        )
    }

    /**
     * Same trans_uuid and status checks as parseResult but no amount check, so a full result
     * record also parses as progress.
     */
    fun parseProgress(json: JSONObject): PaymentAgentProgress? {
        val transUuid = json.optString("trans_uuid", "").trim().takeIf { it.isNotEmpty() } ?: return null
        val status = PaymentAgentStatus.fromWire(json.optString("status", "")) ?: return null
        return PaymentAgentProgress(
            transUuid = transUuid,
            status = status,
            message = text(json, "message"),
            provider = text(json, "provider"),
        )
    }

    /**
     * The provider's response for a capture, with the agent's own fields added: the transaction,
     * the amounts and the provider (also as "integration" when the response names none).
     */
    fun wrapProviderPaymentsJson(
        nativeResponse: JSONObject?,
        transUuid: String,
        amount: Double,
        discountAmount: Double,
        provider: String,
    ): JSONObject {
        // Copies through a toString round trip, so the caller's response object is left unchanged.
        val out = nativeResponse?.let { JSONObject(it.toString()) } ?: JSONObject()
        out.put("trans_uuid", transUuid)
        out.put("amount", amount)
        out.put("discount_amount", discountAmount)
        out.put("provider", provider)
        // integration is added only when it is missing or empty and the provider is non-blank and
        // not "none".
        if (text(out, "integration") == null && provider.isNotBlank() && provider != "none") {
            out.put("integration", provider)
        }
        return out
    }

    /** Amount the provider reports as captured, else [amount]. */
    fun extractCapturedAmount(paymentsJson: JSONObject?, amount: Double): Double {
        // captured_amount is tried before amount_captured, each searched in depth through
        // findValue. A numeric string such as " 12.50 " gives 12.5; values that are not numeric
        // are skipped.
        val json = paymentsJson ?: return amount
        for (key in listOf("captured_amount", "amount_captured")) {
            val v = findValue(json, key) ?: continue
            val d = when (v) {
                is Number -> v.toDouble()
                else -> v.toString().trim().toDoubleOrNull()
            }
            if (d != null && !d.isNaN()) return d
        }
        return amount
    }

    fun extractHanDigest(json: JSONObject?): String? {
        json ?: return null
        for (key in HAN_KEYS) {
            val v = findValue(json, key) ?: continue
            val s = v.toString().trim()
            // Any value type is turned into a string; null-like tokens, as GatewayHost judges
            // them, are rejected.
            if (s.isNotEmpty() && !GatewayHost.isJsonNullToken(s)) return s
        }
        return null
    }

    fun extractDisplayReference(root: JSONObject?, reference: String?): String? {
        // With no payload, the trimmed reference is returned, or null when it is blank.
        root ?: return reference?.trim()?.takeIf { it.isNotEmpty() }
        for (key in REFERENCE_KEYS) {
            text(root, key)?.let { return it }
        }
        return reference?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun parseCompletedAtMs(root: JSONObject?): Long? {
        root ?: return null
        // A positive completed_at_ms wins; zero or a missing value falls through to the text
        // fields.
        root.optLong("completed_at_ms", 0L).takeIf { it > 0L }?.let { return it }
        val raw = text(root, "completed_at") ?: text(root, "completedAt") ?: return null
        // A purely numeric completed_at is taken as epoch ms. Otherwise Instant.parse is tried,
        // then OffsetDateTime.parse, and an unparsable string gives null.
        raw.toLongOrNull()?.let { return it }
        return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull()
    }

    /** Top-level keys, for logs that must not carry the payment data itself. */
    fun jsonKeySummary(json: JSONObject?): String {
        json ?: return "(none)"
        // Sorted, so the same payload always logs the same summary.
        val keys = json.keys().asSequence().toList().sorted()
        if (keys.isEmpty()) return "(empty)"
        return keys.joinToString(",")
    }

    /** A Kinetic terminal event: it carries Kinetic's result_code or online_response. */
    fun looksLikeKineticPayload(root: JSONObject?): Boolean {
        root ?: return false
        // has() is true even when the value is an explicit JSON null.
        return root.has("online_response") || root.has("result_code")
    }

    /**
     * Replaces string values holding JSON objects or arrays (as stored by some providers) with
     * the parsed value, at every depth. Returns [json] itself.
     */
    fun inflateJsonStrings(json: JSONObject): JSONObject {
        // Takes a snapshot of the keys first, so replacing values does not disturb the key
        // iteration.
        for (key in json.keys().asSequence().toList()) {
            json.put(key, inflate(json.opt(key)))
        }
        return json
    }

    /** Copies the fields of nested provider responses to the top level where it has none. */
    fun flattenProviderFields(json: JSONObject) {
        // Breadth-first over nested provider responses, queued in PROVIDER_KEYS order. Existing
        // top-level keys always win, and among nested responses the first one dequeued wins. Only
        // JSONObject values are followed, not string-held JSON.
        val pending = ArrayDeque<JSONObject>()
        PROVIDER_KEYS.forEach { key -> json.optJSONObject(key)?.let { pending.add(it) } }
        val seen = HashSet<JSONObject>()
        while (pending.isNotEmpty()) {
            val nested = pending.removeFirst()
            // Stops the same nested object from being processed twice when it is reachable under
            // more than one key.
            if (!seen.add(nested)) continue
            for (key in nested.keys().asSequence().toList()) {
                if (!json.has(key)) json.put(key, nested.opt(key))
            }
            PROVIDER_KEYS.forEach { key -> nested.optJSONObject(key)?.let { pending.add(it) } }
        }
    }

    /**
     * A string is parsed only when, after trimming, it starts and ends with matching braces or
     * brackets. If parsing fails, the original untrimmed string is kept.
     */
    private fun inflate(value: Any?): Any? = when (value) {
        is JSONObject -> inflateJsonStrings(value)
        is JSONArray -> {
            // Array elements are replaced in place, and the same array is returned.
            for (i in 0 until value.length()) value.put(i, inflate(value.opt(i)))
            value
        }
        is String -> {
            val t = value.trim()
            when {
                t.startsWith("{") && t.endsWith("}") ->
                    runCatching { inflateJsonStrings(JSONObject(t)) }.getOrNull() ?: value
                t.startsWith("[") && t.endsWith("]") ->
                    runCatching { inflate(JSONArray(t)) }.getOrNull() ?: value
                else -> value
            }
        }
        else -> value
    }

    /** First value under [key] at the top level, else in nested objects (depth first). */
    private fun findValue(json: JSONObject, key: String): Any? {
        // An explicit JSON null at this level is skipped, so the search goes on into nested
        // values. Arrays are never searched.
        json.opt(key)?.takeIf { it != JSONObject.NULL }?.let { return it }
        for (k in json.keys().asSequence().toList()) {
            val nested = json.opt(k)
            val hit = when (nested) {
                is JSONObject -> findValue(nested, key)
                is String -> nested.trim().takeIf { it.startsWith("{") }?.let {
                    runCatching { JSONObject(it) }.getOrNull()
                }?.let { findValue(it, key) }
                else -> null
            }
            if (hit != null) return hit
        }
        return null
    }

    private fun text(json: JSONObject, key: String): String? {
        val v = json.opt(key) ?: return null
        if (v == JSONObject.NULL) return null
        // Returns the value as trimmed text whatever its type, so a number 12 gives "12"; an empty
        // result or a null-like token gives null.
        return v.toString().trim().takeIf { it.isNotEmpty() && !GatewayHost.isJsonNullToken(it) }
    }
}
