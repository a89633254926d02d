/*
 * Models a voucher record and builds it from a JSON object through fromJson in the companion
 * object. fromJson returns null when the id is blank, when VoucherType.fromApi rejects the type,
 * or when remaining_value is missing or not finite. All other fields are optional: blank strings
 * become null, and numbers that are not finite are dropped or replaced.
 */
package com.veltevel.data.vouchers

import java.util.Locale

import org.json.JSONObject

data class Voucher(
    val id: String,
    val voucherNumber: String?,
    val qrCodePayload: String?,
    val type: VoucherType,
    val status: String,
    val memberId: String?,
    val memberNumber: String?,
    val originalValue: Double,
    val remainingValue: Double,
    val currency: String?,
    val discountMode: VoucherDiscountMode?,
    val discountRate: Double?,
    val perTransactionLimit: Double?,
    val allowPartialFinalUse: Boolean,
    val redeemableAnyLocation: Boolean,
    val locationId: String?,
    val expiresAt: String?,
    val issuedAt: String?,
    val updatedDate: String?
) {
    companion object {
        /**
         * Trims the value and maps an empty result to null, so a whitespace-only string counts as
         * absent.
         */
        private fun String.orNullIfBlank(): String? = trim().takeIf { it.isNotEmpty() }

        fun fromJson(obj: JSONObject): Voucher? {
            val id = obj.optString("id", "").orNullIfBlank() ?: return null
            val type = VoucherType.fromApi(obj.optString("type", "")) ?: return null
            // NaN marks a missing or non-numeric remaining_value, so one finiteness check rejects
            // both cases.
            val remaining = obj.optDouble("remaining_value", Double.NaN)
            if (remaining.isNaN() || remaining.isInfinite()) return null
            // Falls back to the remaining value when original_value is missing or not finite, e.g.
            // a missing key with remaining 25.0 gives original 25.0.
            val original = obj.optDouble("original_value", remaining).takeIf { it.isFinite() } ?: remaining

            // Returns null for an explicit JSON null, and also for a missing, non-numeric or
            // infinite value, because optDouble without a fallback yields NaN.
            fun nullableDouble(key: String): Double? {
                if (obj.isNull(key)) return null
                return obj.optDouble(key).takeIf { it.isFinite() }
            }

            // Falls back through the alternative location keys when the primary one is blank
            val location = obj.optString("location_id", "")
                .ifBlank { obj.optString("issued_location_id", "") }
                .ifBlank { obj.optString("venue_location_id", "") }

            return Voucher(
                id = id,
                voucherNumber = obj.optString("voucher_number", "").orNullIfBlank(),
                qrCodePayload = obj.optString("qr_code_payload", "").orNullIfBlank(),
                type = type,
                status = obj.optString("status", "").trim().lowercase(Locale.ROOT),
                memberId = obj.optString("member_id", "").orNullIfBlank(),
                memberNumber = obj.optString("member_number", "").orNullIfBlank(),
                originalValue = original,
                remainingValue = remaining,
                currency = obj.optString("currency", "").orNullIfBlank(),
                discountMode = VoucherDiscountMode.fromApi(obj.optString("discount_mode", "")),
                discountRate = nullableDouble("discount_rate"),
                perTransactionLimit = nullableDouble("per_transaction_limit"),
                allowPartialFinalUse = obj.optBoolean("allow_partial_final_use", true),
                redeemableAnyLocation = obj.optBoolean("redeemable_any_location", true),
                locationId = location.orNullIfBlank(),
                expiresAt = obj.optString("expires_at", "").orNullIfBlank(),
                issuedAt = obj.optString("issued_at", "").orNullIfBlank(),
                updatedDate = obj.optString("updated_date", "").orNullIfBlank()
            )
        }
    }
}
