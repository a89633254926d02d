/*
 * Turns loosely shaped configurator set-up JSON into typed steps, names and prices, accepting
 * snake_case, camelCase and nested-object spellings of the same field. Every string read goes
 * through optCatalogString, which tries keys in order and cleans each value with
 * cleanCatalogLabel, so blank, "null" and "undefined" never become a name or id.
 * parseConfiguratorSteps builds ConfiguratorStepDefinition lists from the payload's "steps" array.
 * It uses parseSelectableItemId, parseSelectableItemLabel and parsePriceByVariation for each item.
 * The display and price helpers then read those items back, falling through fixed chains of
 * alternatives.
 */
package com.veltevel.data.configurator

import org.json.JSONArray
import org.json.JSONObject

/** Catalog / portal sentinels and whitespace-only values must not count as a real name or id. */
internal fun String?.toValidConfiguratorId(): String? {
    // Trimmed first, so "  None " is rejected like "none"; unlike cleanCatalogLabel, "none" also
    // counts as empty here.
    val t = this?.trim().orEmpty()
    if (t.isEmpty()) return null
    if (t.equals("null", ignoreCase = true)) return null
    if (t.equals("undefined", ignoreCase = true)) return null
    if (t.equals("none", ignoreCase = true)) return null
    return t
}

/**
 * Trims and rejects blank, "null" and "undefined" in any case, so "  Fries " gives "Fries" and
 * "NULL" gives null; "none" is kept as a label.
 */
internal fun cleanCatalogLabel(raw: String?): String? {
    val t = raw?.trim().orEmpty()
    if (t.isEmpty()) return null
    if (t.equals("null", ignoreCase = true)) return null
    if (t.equals("undefined", ignoreCase = true)) return null
    return t
}

/** First non-blank string among [keys] (portal / API variants). */
internal fun JSONObject.optCatalogString(vararg keys: String): String? {
    // Keys are tried in the caller's order and the first one that yields a cleaned value wins; a
    // key holding "undefined" falls through to the next key instead of ending the search.
    for (k in keys) {
        if (!has(k) || isNull(k)) continue
        val raw = opt(k) ?: continue
        if (raw == JSONObject.NULL) continue
        // Non-string values such as numbers or booleans are turned into text, so a numeric id 42
        // becomes "42".
        val s = when (raw) {
            is String -> raw
            else -> raw.toString()
        }
        cleanCatalogLabel(s)?.let { return it }
    }
    return null
}

/**
 * Display name from the configurator set-up payload. The API usually puts the set title on
 * [definition] (e.g. root `name`); [cachedName] is used only when the payload has no usable name.
 */
fun resolveConfiguratorDisplayName(definition: JSONObject, cachedName: String? = null): String? {
    // A payload name of "null" or whitespace is skipped in favour of the later keys; only when all
    // five fail is the cached name cleaned and used.
    definition.optCatalogString("name", "title", "configurator_name", "configuratorName", "label")
        ?.let { return it }
    return cleanCatalogLabel(cachedName)
}

/**
 * Falls back from the custom description to the product name, then the product id, and uses
 * "Option" when all three clean to null.
 */
fun selectableItemDisplayName(item: ConfiguratorSelectableItem): String =
    cleanCatalogLabel(item.customDescription)
        ?: cleanCatalogLabel(item.productName)
        ?: cleanCatalogLabel(item.productId)
        ?: "Option"

/**
 * The variation name is trimmed and looked up by exact, case-sensitive key: with priceByVariation
 * {"Large": 4.5} and price 3.0, " Large " gives 4.5, while "large", null or "" give 3.0.
 */
fun resolveConfiguratorItemPrice(item: ConfiguratorSelectableItem, selectedVariationName: String?): Double {
    val key = selectedVariationName?.trim().orEmpty()
    if (key.isNotEmpty()) {
        item.priceByVariation[key]?.let { return it }
    }
    return item.price
}

/** Resolves a display line from selectable-item JSON (snake_case, camelCase, or nested product). */
private fun parseSelectableItemLabel(obj: JSONObject): String? {
    obj.optCatalogString(
        "product_name",
        "productName",
        "name",
        "label",
        "title"
    )?.let { return it }
    // Flat keys on the item win over the nested "product" object, which in turn wins over
    // "linked_product".
    obj.optJSONObject("product")?.optCatalogString("name", "product_name", "title")?.let { return it }
    obj.optJSONObject("linked_product")?.optCatalogString("name", "product_name", "title")?.let { return it }
    return null
}

/** Resolves selling product / POS id from selectable-item JSON (flat keys or nested product objects). */
private fun parseSelectableItemId(obj: JSONObject): String? {
    // The item's own flat keys, including generic "id" and "_id", are checked before any nested
    // object, so a top-level id shadows a nested product id.
    obj.optCatalogString(
        "product_id",
        "productId",
        "selling_product_id",
        "linked_product_id",
        "id",
        "_id"
    )?.let { return it }
    obj.optJSONObject("product")?.optCatalogString("id", "product_id")?.let { return it }
    obj.optJSONObject("selling_product")?.optCatalogString("id", "_id", "product_id")?.let { return it }
    obj.optJSONObject("linked_product")?.optCatalogString("id", "_id", "product_id")?.let { return it }
    return null
}

/**
 * Steps and items with nothing usable are dropped rather than failing the parse, so the result may
 * be shorter than the JSON array or empty.
 */
internal fun parseConfiguratorSteps(root: JSONObject): List<ConfiguratorStepDefinition> {
    // A payload without a "steps" array yields no steps.
    val stepsArr = root.optJSONArray("steps") ?: return emptyList()
    return buildList {
        for (i in 0 until stepsArr.length()) {
            val stepObj = stepsArr.optJSONObject(i) ?: continue
            // optJSONArray returns null only when the key is missing or not an array, so an empty
            // "selectable_items" array stops the search and the later keys are never read.
            val selectableArr = stepObj.optJSONArray("selectable_items")
                ?: stepObj.optJSONArray("selectableItems")
                ?: stepObj.optJSONArray("items")
                ?: stepObj.optJSONArray("options")
                ?: stepObj.optJSONArray("products")
                ?: JSONArray()
            val selectableItems = buildList {
                for (j in 0 until selectableArr.length()) {
                    val item = selectableArr.optJSONObject(j) ?: continue
                    // A missing id is kept as an empty string, so productId is never null.
                    var productId = parseSelectableItemId(item).orEmpty()
                    var productName = parseSelectableItemLabel(item)
                    val customDesc = item.optCatalogString("custom_description", "customDescription", "description")
                    // An item with no id, label or description is skipped entirely.
                    if (productId.isBlank() && productName == null && customDesc == null) continue
                    // For {"product_id": 7, "description": "Extra cheese"}, productId becomes "7"
                    // and productName becomes "Extra cheese", since no label key is present.
                    productName = productName ?: customDesc ?: productId.ifBlank { "Option" }
                    add(
                        ConfiguratorSelectableItem(
                            productId = productId,
                            productName = productName,
                            customDescription = customDesc,
                            price = item.optDouble("price", 0.0),
                            priceByVariation = parsePriceByVariation(item)
                        )
                    )
                }
            }
            // A step whose items were all dropped is left out, so its selection limits never
            // apply.
            if (selectableItems.isEmpty()) continue
            add(
                ConfiguratorStepDefinition(
                    stepName = stepObj.optCatalogString("step_name", "stepName", "name", "title") ?: "Choose",
                    minSelection = stepObj.optInt("min_selection", stepObj.optInt("minSelection", 0)).coerceAtLeast(0),
                    maxSelection = stepObj.optInt("max_selection", stepObj.optInt("maxSelection", 1)).coerceAtLeast(0),
                    selectableItems = selectableItems,
                    isMainProduct = stepObj.optBoolean(
                        "is_main_product",
                        stepObj.optBoolean("isMainProduct", false)
                    )
                )
            )
        }
    }
}

/**
 * For {" Large ": 4.5, " ": 1.0} the result is {"Large": 4.5}: keys are trimmed and blank keys are
 * skipped. Non-numeric values become 0.0, and two keys that trim to the same text leave whichever
 * was read last.
 */
private fun parsePriceByVariation(obj: JSONObject): Map<String, Double> {
    val byVar = obj.optJSONObject("price_by_variation") ?: obj.optJSONObject("priceByVariation") ?: return emptyMap()
    return buildMap {
        val keys = byVar.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val nk = k.trim()
            if (nk.isEmpty()) continue
            // The value is read with the untrimmed key, because that is how it is stored in the
            // JSON object.
            put(nk, byVar.optDouble(k, 0.0))
        }
    }
}
