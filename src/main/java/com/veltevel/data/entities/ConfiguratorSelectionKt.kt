/*
 * Turns configurator selections into JSON, log text and display labels, and reads them back from
 * JSON. It also stores a freehand line message as an ordinary selection under the Message step,
 * with empty id and name, zero price and the trimmed text in customDescription. Writing uses
 * snake_case keys and leaves out blank text fields. Reading accepts snake_case, camelCase or other
 * key names, and takes the array either nested or as a string holding it.
 * readConfiguratorSelections first finds the array and then parses each element.
 */
@file:JvmName("ConfiguratorSelectionKt")

package com.veltevel.data.entities

import com.veltevel.data.configurator.cleanCatalogLabel
import com.veltevel.data.configurator.optCatalogString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

const val LINE_MESSAGE_STEP_NAME = "Message"

fun freehandLineMessageSelection(text: String): ConfiguratorSelection =
    ConfiguratorSelection(
        productId = "",
        productName = "",
        customDescription = text.trim(),
        price = 0.0,
        stepName = LINE_MESSAGE_STEP_NAME,
    )

/**
 * Skips Message entries with blank text and returns the first non-blank one, trimmed.
 */
fun List<ConfiguratorSelection>.lineMessageText(): String? =
    firstOrNull { it.stepName == LINE_MESSAGE_STEP_NAME && !it.customDescription.isNullOrBlank() }
        ?.customDescription?.trim()

/**
 * Drops every Message entry, duplicates included, so withLineMessage can keep at most one.
 */
fun List<ConfiguratorSelection>.withoutLineMessage(): List<ConfiguratorSelection> =
    filter { it.stepName != LINE_MESSAGE_STEP_NAME }

fun List<ConfiguratorSelection>.withLineMessage(text: String?): List<ConfiguratorSelection> {
    val trimmed = text?.trim().orEmpty()
    val base = withoutLineMessage()
    // Example: "  hi " replaces any old message with "hi" at the end of the list, while blank or
    // null text only removes it.
    return if (trimmed.isEmpty()) base else base + freehandLineMessageSelection(trimmed)
}

/**
 * Tries each field in turn and ends at the literal "Option" when none yields a label.
 */
fun ConfiguratorSelection.displayLabel(): String =
    cleanCatalogLabel(customDescription)
        ?: cleanCatalogLabel(productName)
        ?: cleanCatalogLabel(productId)
        ?: "Option"

fun List<ConfiguratorSelection>.toConfiguratorLogSummary(): String {
    val summary = joinToString(" | ") { sel ->
        val step = sel.stepName.trim().replace('|', '/').take(48)
        val name = sel.displayLabel().replace('|', '/').take(72)
        val id = sel.productId.trim().replace('|', '/').take(32)
        "[$step:$id:$name:+${sel.price}]"
    }
    // An empty list joins to "", which is logged as "(empty)".
    return summary.ifBlank { "(empty)" }
}

@Throws(JSONException::class)
fun List<ConfiguratorSelection>.toJsonArray(): JSONArray = JSONArray().apply {
    this@toJsonArray.forEach { sel ->
        put(JSONObject().apply {
            // Blank fields are left out, so readers fall back to their defaults.
            sel.productId.takeIf { it.isNotBlank() }?.let { put("product_id", it) }
            sel.productName.takeIf { it.isNotBlank() }?.let { put("product_name", it) }
            sel.customDescription?.takeIf { it.isNotBlank() }?.let { put("custom_description", it) }
            put("price", sel.price)
            // A blank step name is written as JSON null instead of an empty string.
            put("step_name", sel.stepName.ifBlank { JSONObject.NULL })
            if (sel.isMainProduct) put("is_main_product", true)
        })
    }
}

// The selections may be stored either as a JSON array or as its string form.
fun JSONObject.optConfiguratorSelectionsArray(): JSONArray? {
    optJSONArray("configurator_selections")?.let { return it }
    val raw = optString("configurator_selections", "").trim()
    // A literal "null" string counts as absent.
    if (raw.isEmpty() || raw.equals("null", ignoreCase = true)) return null
    // A malformed string yields null rather than throwing.
    return runCatching { JSONArray(raw) }.getOrNull()
}

fun JSONObject.readConfiguratorSelections(): List<ConfiguratorSelection> =
    optConfiguratorSelectionsArray()?.toConfiguratorSelections().orEmpty()

fun JSONArray.toConfiguratorSelections(): List<ConfiguratorSelection> =
    (0 until length()).mapNotNull { i ->
        val obj = optJSONObject(i) ?: return@mapNotNull null
        val productId = obj.optCatalogString("product_id", "productId", "id").orEmpty()
        val productName = obj.optCatalogString("product_name", "productName", "name", "label", "title").orEmpty()
        val customDescription = obj.optCatalogString("custom_description", "customDescription", "description")
        // Elements with no id, name or description are dropped, and so are elements that are not
        // objects.
        if (productId.isBlank() && productName.isBlank() && customDescription == null) null
        else ConfiguratorSelection(
            productId = productId,
            productName = productName,
            customDescription = customDescription,
            price = obj.optDouble("price", 0.0),
            stepName = obj.optCatalogString("step_name", "stepName", "step").orEmpty(),
            isMainProduct = obj.optBoolean("is_main_product", obj.optBoolean("isMainProduct", false)),
        )
    }
