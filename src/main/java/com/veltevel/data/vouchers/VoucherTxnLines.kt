/*
 * Serialises applied vouchers into JSON array strings for a transaction: one for the discount line
 * and one for tender lines. Each builder returns null rather than an empty array, and on returns
 * writes amounts as negatives. A helper reads such strings back into a JSONArray.
 */
package com.veltevel.data.vouchers

import org.json.JSONArray
import org.json.JSONObject

/** Builds JSON lines for the voucher portions of a transaction. */
object VoucherTxnLines {

    /**
     * Yields a one-element array only for a discount-allowance voucher with a positive applied
     * amount; voucher_number is added only when present.
     */
    fun discountLinesJson(applied: AppliedVoucher?, isReturn: Boolean): String? {
        if (applied == null || applied.voucher.type != VoucherType.DISCOUNT_ALLOWANCE) {
            return null
        }
        val amt = applied.appliedAmount
        if (amt <= 0.0) return null
        val signed = if (isReturn) -amt else amt
        val arr = JSONArray().put(
            JSONObject().apply {
                put("source_type", "voucher")
                put("voucher_id", applied.voucher.id)
                put("amount", signed)
                applied.voucher.voucherNumber?.let { put("voucher_number", it) }
            },
        )
        return arr.toString()
    }

    /**
     * Tender lines JSON: the stored-value voucher portion, if any, followed by
     * [otherTenders] as (type, amount) pairs. Returns null when there are no lines.
     */
    fun tenderLinesJson(
        storedValue: AppliedVoucher?,
        otherTenders: List<Pair<String, Double>> = emptyList(),
        isReturn: Boolean,
    ): String? {
        val arr = JSONArray()
        if (storedValue != null && storedValue.voucher.type == VoucherType.STORED_VALUE) {
            val amt = storedValue.appliedAmount
            // A zero or negative stored-value amount adds no line, so the array may hold only
            // other tenders.
            if (amt > 0.0) {
                val signed = if (isReturn) -amt else amt
                arr.put(
                    JSONObject().apply {
                        put("type", "voucher_stored_value")
                        put("voucher_id", storedValue.voucher.id)
                        put("amount", signed)
                        storedValue.voucher.voucherNumber?.let { put("voucher_number", it) }
                    },
                )
            }
        }
        for ((type, amt) in otherTenders) {
            // Zero tenders are dropped. On a return every amount is forced negative, while on a
            // sale the given sign is kept as is.
            var sign = amt
            if (sign == 0.0) continue
            if (isReturn) sign = -kotlin.math.abs(sign)
            arr.put(
                JSONObject().apply {
                    put("type", type)
                    put("amount", sign)
                },
            )
        }
        return if (arr.length() == 0) null else arr.toString()
    }

    /**
     * Blank input, malformed JSON and an empty array all come back as null, so callers need only
     * one check.
     */
    fun parseJsonArrayOrNull(raw: String?): JSONArray? {
        if (raw.isNullOrBlank()) return null
        return try {
            JSONArray(raw).takeIf { it.length() > 0 }
        } catch (_: Exception) {
            null
        }
    }
}
