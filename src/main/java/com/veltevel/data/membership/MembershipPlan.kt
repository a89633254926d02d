/*
 * Turns one JSON object into a MembershipPlan, or null when its "id" is missing or blank after
 * trimming. Blank text fields become null. The price level name and ID are read from snake_case
 * keys first, then from camelCase keys. Non-positive discounts are dropped. An ID is kept only
 * when ProductLocationResolver.isValidPriceLevelId accepts it.
 */
package com.veltevel.data.membership

import com.veltevel.data.sync.ProductLocationResolver
import org.json.JSONObject

/**
 * Membership plan parsed from a JSON payload.
 */
data class MembershipPlan(
    val id: String,
    val name: String,
    val description: String?,
    val billingInterval: String?,
    val price: Double,
    val currency: String?,
    val discountPercentage: Double?,
    val priceLevel: String?,
    val priceLevelId: String?,
    val isActive: Boolean
) {
    companion object {
        fun fromJson(obj: JSONObject): MembershipPlan? {
            val id = obj.optString("id", "").trim()
            if (id.isEmpty()) return null
            // isNull is true for an absent key as well as JSON null, so both give null; a
            // non-numeric value gives NaN, which the next line filters out along with 0 and
            // negatives.
            val discountRaw = if (obj.isNull("discount_percentage")) null else obj.optDouble("discount_percentage")
            val discountPercentage = discountRaw?.takeIf { !it.isNaN() && it > 0 }
            // The camelCase key is read only when the snake_case value is blank, and trimming
            // happens after the fallback, so a whitespace-only value ends as null.
            val priceLevelRaw = obj.optString("price_level", "").ifBlank { obj.optString("priceLevel", "") }
                .trim()
                .ifEmpty { null }
            val priceLevelIdRaw = obj.optString("price_level_id", "").ifBlank { obj.optString("priceLevelId", "") }
                .trim()
                .ifEmpty { null }
            val priceLevelId = priceLevelIdRaw?.takeIf { ProductLocationResolver.isValidPriceLevelId(it) }
            return MembershipPlan(
                id = id,
                name = obj.optString("name", "Plan").ifBlank { "Plan" },
                description = obj.optString("description", "").trim().ifEmpty { null },
                billingInterval = obj.optString("billing_interval", "").trim().ifEmpty { null },
                price = obj.optDouble("price", 0.0),
                currency = obj.optString("currency", "").trim().ifEmpty { null },
                discountPercentage = discountPercentage,
                priceLevel = priceLevelRaw,
                priceLevelId = priceLevelId,
                isActive = obj.optBoolean("is_active", true)
            )
        }
    }
}
