/*
 * Rebuilds a transaction line as fresh JSON, either from a basket item or from a stored line, and
 * then fills in product_group_id, variant_id and variation_name. Both entry points first write the
 * base fields and then run enrichment. Enrichment takes each value from the item first, then the
 * stored line, then the repository's product or location-scoped variations. It writes a key only
 * while that key is still blank. A stored line that cannot be turned back into an item is returned
 * as an unchanged copy.
 */
package com.veltevel.data.api

import com.veltevel.data.entities.SellingVariation
import com.veltevel.data.entities.readConfiguratorSelections
import com.veltevel.data.entities.toJsonArray
import com.veltevel.data.repositories.ProductRepository
import com.veltevel.data.sync.LocationResolutionContext
import com.veltevel.ui.BasketItem
import org.json.JSONObject

/**
 * Builds transaction line JSON from basket items or stored lines, filling in
 * variant_id, variation_name and product_group_id where they are missing.
 */
object TransactionLinePayload {

    suspend fun fromBasketItem(
        item: BasketItem,
        repository: ProductRepository,
        locationCtx: LocationResolutionContext,
    ): JSONObject {
        val line = baseLineJson(item)
        enrichLineJson(line, item, repository, locationCtx, stored = null)
        return line
    }

    suspend fun fromStoredLine(
        src: JSONObject,
        repository: ProductRepository,
        locationCtx: LocationResolutionContext,
    ): JSONObject {
        // A stored line with a blank product_id or a quantity of zero is copied as it is, not
        // rebuilt or enriched.
        val item = basketItemFromStoredLine(src) ?: return copyLineJson(src)
        val line = baseLineJson(item)
        // Passing the stored line lets its own group, variant and name win over repository
        // lookups.
        enrichLineJson(line, item, repository, locationCtx, stored = src)
        return line
    }

    private fun basketItemFromStoredLine(src: JSONObject): BasketItem? {
        // The return inside ifEmpty leaves the whole function, so a blank id yields null.
        val productId = src.optString("product_id", "").trim().ifEmpty { return null }
        val qty = src.optInt("quantity", 1)
        // Only zero is rejected; negative quantities still become items.
        if (qty == 0) return null
        return BasketItem(
            productId = productId,
            productName = src.optString("product_name", "Item"),
            variationDesc = TransactionLineFields.variationLabel(src),
            unitPrice = src.optDouble("unit_price", 0.0),
            taxRate = src.optDouble("tax_rate", 0.0),
            quantity = qty,
            discountAmount = src.optDouble("discount_amount", 0.0),
            configuratorSelections = src.readConfiguratorSelections(),
            variantId = TransactionLineFields.variantId(src),
            variationName = src.optString("variation_name", "").trim().ifEmpty {
                // If there is no variation_name, the variation label is used instead, and an empty
                // label becomes null.
                TransactionLineFields.variationLabel(src).ifEmpty { null }
            },
            productGroupId = src.optString("product_group_id", "").trim().ifEmpty { null },
        )
    }

    private fun baseLineJson(item: BasketItem): JSONObject =
        JSONObject().apply {
            put("product_id", item.productId)
            put("product_name", item.productName)
            put("quantity", item.quantity)
            put("unit_price", item.unitPrice)
            // The total comes from the item's lineTotal and is not recomputed from price, quantity
            // and discount here.
            put("line_total", item.lineTotal)
            put("tax_rate", item.taxRate)
            put("discount_amount", item.discountAmount)
            // A blank description is left out, so enrichment can later fill variation_desc with
            // the resolved name.
            if (item.variationDesc.trim().isNotEmpty()) {
                put("variation_desc", item.variationDesc.trim())
            }
            if (item.configuratorSelections.isNotEmpty()) {
                put("configurator_selections", item.configuratorSelections.toJsonArray())
            }
        }

    private suspend fun enrichLineJson(
        line: JSONObject,
        item: BasketItem,
        repository: ProductRepository,
        locationCtx: LocationResolutionContext,
        stored: JSONObject?,
    ) {
        // Ids starting with "open-" and the "saved-charge" id keep only the base fields, with no
        // repository lookups.
        if (item.productId.startsWith("open-") || item.productId == "saved-charge") return

        val product =
            repository.getProductById(item.productId)

        // Blank strings count as missing at each step, so the chain falls through to the next
        // source.
        val productGroupId =
            item.productGroupId
                ?: stored?.optString("product_group_id", "")?.trim()?.ifEmpty { null }
                ?: product?.productGroupId?.trim()?.ifEmpty { null }
        if (productGroupId != null) {
            line.putIfAbsent("product_group_id", productGroupId)
        }

        val variation: SellingVariation? =
            resolveVariation(item, repository, locationCtx)

        val variantId =
            item.variantId
                ?: stored?.optString("variant_id", "")?.trim()?.ifEmpty { null }
                ?: variation?.id?.trim()?.ifEmpty { null }
        if (variantId != null) {
            line.putIfAbsent("variant_id", variantId)
        }

        // Example: variations Small and Large, no variant id, and description "large" resolve to
        // Large, so the name becomes "Large".
        val variationName =
            item.variationName
                ?: stored?.optString("variation_name", "")?.trim()?.ifEmpty { null }
                ?: variation?.description?.trim()?.ifEmpty { null }
                ?: item.variationDesc.trim().ifEmpty { null }
        if (variationName != null) {
            line.putIfAbsent("variation_name", variationName)
            // variation_desc only takes the name when the base line left it blank.
            line.putIfAbsent("variation_desc", variationName)
        }
    }

    private suspend fun resolveVariation(
        item: BasketItem,
        repository: ProductRepository,
        locationCtx: LocationResolutionContext,
    ): SellingVariation? {
        // A variant id match is case-insensitive; when nothing matches, the code falls through to
        // the description match.
        val variantId = item.variantId
        if (variantId != null) {
            repository.getVariationsForProduct(item.productId, locationCtx)
                .firstOrNull { it.id.equals(variantId, ignoreCase = true) }
                ?.let { return it }
        }

        val variations = repository.getVariationsForProduct(item.productId, locationCtx)
        if (variations.isEmpty()) return null

        val desc = item.variationDesc.trim()
        if (desc.isNotEmpty()) {
            variations.firstOrNull { it.description.equals(desc, ignoreCase = true) }
                ?.let { return it }
        }
        // With no id or description match, the lowest sortOrder wins, so sortOrders 2 and 0 pick
        // the 0 entry.
        return variations.minByOrNull { it.sortOrder }
    }

    private fun JSONObject.putIfAbsent(key: String, value: String) {
        // A key holding an empty or whitespace value is overwritten, not kept.
        if (optString(key, "").isBlank()) {
            put(key, value)
        }
    }

    /**
     * Round-tripping through text gives a separate object, so later edits leave src untouched.
     */
    private fun copyLineJson(src: JSONObject): JSONObject =
        JSONObject(src.toString())
}
