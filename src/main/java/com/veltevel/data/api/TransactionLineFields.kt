/*
 * Reads variation fields from line-item JSON and builds keys and display names from them. Basket
 * items take variationDesc first and then variationName, in the same order as variationLabel.
 */
package com.veltevel.data.api

import com.veltevel.ui.BasketItem

import org.json.JSONObject

/** Line-item JSON helpers. */
object TransactionLineFields {

    fun variationLabel(obj: JSONObject): String =
        obj.optString("variation_desc", "").trim().ifBlank {
            obj.optString("variation_name", "").trim()
        }

    fun variantId(obj: JSONObject): String? =
        obj.optString("variant_id", "").trim().takeIf { it.isNotEmpty() }

    fun variationIdentity(variantId: String?, variationLabel: String): String =
        variantId?.trim()?.takeIf { it.isNotEmpty() } ?: variationLabel.trim()

    fun plainLineKey(productId: String, variantId: String?, variationLabel: String): String =
        "$productId\u0000${variationIdentity(variantId, variationLabel)}"

    fun plainLineKey(item: BasketItem): String {
        val vname = item.variationDesc.trim().ifBlank { item.variationName ?: "" }
        return plainLineKey(item.productId, item.variantId, vname)
    }

    fun displayProductName(productName: String, obj: JSONObject): String {
        val variation = variationLabel(obj)
        return if (variation.isNotEmpty()) "$productName ($variation)" else productName
    }
}
