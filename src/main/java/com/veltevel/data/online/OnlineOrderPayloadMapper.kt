/*
 * Reads online order payload JSON to decide whether it was already paid, turn its line array into
 * POS basket lines, and render a short text summary. isPrepaid and formatLinesForDisplay work from
 * the JSON alone. basketItemsFromPayload walks "items" (or "lines") and hands each object to
 * lineToBasketItem, which looks the product up in the database and falls back to location-aware
 * pricing when the payload has no usable unit price. The string entry points turn any exception
 * into false or an empty string.
 */
package com.veltevel.data.online

import com.veltevel.data.api.TransactionLineFields
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.readConfiguratorSelections
import com.veltevel.data.sync.LocationResolutionContext
import com.veltevel.data.sync.ProductLocationResolver
import com.veltevel.ui.BasketItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps online order payload JSON into POS [BasketItem] lines.
 *
 * Lines are matched by product_id from the payload first, then fall back to an
 * active product with the same name (case-insensitive).
 */
object OnlineOrderPayloadMapper {

    /**
     * Returns true when the payload indicates payment was already settled online
     * (paid flags, a paid-like payment status, or status "paid").
     */
    fun isPrepaid(payload: JSONObject): Boolean {
        // Any one of these four flags being true is enough; a missing flag counts as false.
        if (payload.optBoolean("paid", false)) return true
        if (payload.optBoolean("prepaid", false)) return true
        if (payload.optBoolean("paid_online", false)) return true
        if (payload.optBoolean("payment_captured", false)) return true

        // Trimmed and lowercased, so " Captured " matches the set below.
        val paymentStatus = payload.optString("payment_status", "").trim().lowercase()
        val paidLikeStatuses = setOf("paid", "completed", "captured", "succeeded", "paid_out")
        if (paidLikeStatuses.contains(paymentStatus)) return true

        val status = payload.optString("status", "").trim().lowercase()
        if (status == "paid") return true

        val intentId = payload.optString("gateway_payment_id", "")
            .ifBlank { payload.optString("payment_intent_id", "") }
            .ifBlank { payload.optString("stripe_payment_intent_id", "") }
        if (intentId.isNotBlank() && paidLikeStatuses.contains(paymentStatus)) return true

        return false
    }

    /**
     * Malformed JSON yields false rather than throwing.
     */
    fun isPrepaidPayloadJson(payloadJson: String): Boolean = try {
        isPrepaid(JSONObject(payloadJson))
    } catch (_: Exception) {
        false
    }

    suspend fun basketItemsFromPayload(
        db: AppDatabase,
        payload: JSONObject,
        locationCtx: LocationResolutionContext,
    ): List<BasketItem> {
        // "items" wins when both arrays exist; with neither, the basket is empty.
        val lines = payload.optJSONArray("items") ?: payload.optJSONArray("lines") ?: return emptyList()
        return buildList(lines.length()) {
            for (i in 0 until lines.length()) {
                // Non-object entries are skipped, but i still counts them, so unmapped ids keep
                // the payload position.
                val o = lines.optJSONObject(i) ?: continue
                add(lineToBasketItem(db, o, i, locationCtx))
            }
        }
    }

    private suspend fun lineToBasketItem(
        db: AppDatabase,
        o: JSONObject,
        index: Int,
        locationCtx: LocationResolutionContext,
    ): BasketItem {
        val itemName = o.optString("product_name", "").ifBlank { o.optString("name", "") }.trim()
        val rawProductId = o.optString("product_id", "").trim()
        val payloadProductId = rawProductId.ifBlank { null }

        // A non-blank product_id selects only the id lookup; if that finds nothing, the name is
        // not tried and the line stays unmapped.
        val product = when {
            payloadProductId != null -> db.productDao().getById(payloadProductId)
            itemName.isNotBlank() -> db.productDao().getActiveByNameIgnoreCase(itemName)
            else -> null
        }
        // For example, an unmatched entry at payload index 2 becomes "online-unmapped-2".
        val productId = product?.id ?: "online-unmapped-$index"
        val displayName = (product?.name?.takeIf { it.isNotBlank() }) ?: itemName.ifBlank { "Item" }

        // A missing, zero or negative quantity becomes 1.
        val qty = o.optInt("quantity", 1).coerceAtLeast(1)
        // NaN marks a missing price, so the when below can tell it apart from a real 0.0.
        val unit = o.optDouble("unit_price", Double.NaN)
        val taxRate = o.optDouble("tax_rate", 0.0)
        val variation = TransactionLineFields.variationLabel(o)

        val resolvedPrice = when {
            // A finite, non-negative payload price always wins; otherwise an unmatched line costs
            // 0.0, and a matched one takes its location-resolved display price, or 0.0 if it is
            // hidden there.
            !unit.isNaN() && !unit.isInfinite() && unit >= 0.0 -> unit
            product == null -> 0.0
            else -> {
                val vars = db.sellingVariationDao().getByProduct(product.id)
                val resolved = ProductLocationResolver.resolveProduct(product, vars, locationCtx)
                if (resolved.hidden) 0.0 else resolved.displayUnitPrice
            }
        }

        // A negative discount_amount is clamped to 0.0.
        return BasketItem(
            productId = productId,
            productName = displayName,
            variationDesc = variation,
            unitPrice = resolvedPrice,
            taxRate = taxRate,
            quantity = qty,
            discountAmount = o.optDouble("discount_amount", 0.0).coerceAtLeast(0.0),
            configuratorSelections = o.readConfiguratorSelections(),
        )
    }

    fun formatLinesForDisplay(payloadJson: String): String {
        return try {
            val root = JSONObject(payloadJson)
            val lines = root.optJSONArray("items") ?: root.optJSONArray("lines") ?: return ""
            // Lines are built as, for example, "2× Latte" and "1× Tea"; trimEnd drops the final
            // newline.
            buildString {
                for (i in 0 until lines.length()) {
                    val o = lines.optJSONObject(i) ?: continue
                    // product_name takes precedence, then name, then "Item".
                    val name = o.optString("product_name", o.optString("name", "Item"))
                    // Unlike basket lines, the quantity is shown unclamped.
                    val qty = o.optInt("quantity", 1)
                    append("${qty}× ").append(name).appendLine()
                }
            }.trimEnd()
        } catch (_: Exception) {
            ""
        }
    }
}
