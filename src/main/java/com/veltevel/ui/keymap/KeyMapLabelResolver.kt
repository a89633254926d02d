/*
 * Turns key-map buttons into till grid cells. resolveButton picks a label, looks up the button's
 * product and, for fixed-variant buttons, settles which variant id the cell carries, reading from
 * the product repository under the given location context. A label comes from the button's own
 * text when that cleans to non-blank, then from catalog data, then from name hints, and finally
 * from fixed words such as "Product", "Page" or "Group". fallbackLabel and displayLabel build
 * labels from the button alone, with no repository calls. basketQtyForCell reads basket quantities
 * keyed by product id or by productVariantQtyKey.
 */
package com.veltevel.ui.keymap

import com.veltevel.data.configurator.cleanCatalogLabel
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.ProductGroup
import com.veltevel.data.entities.SellingVariation
import com.veltevel.data.repositories.ProductRepository
import com.veltevel.data.sync.LocationResolutionContext
import com.veltevel.ui.TillFunctionKey

object KeyMapLabelResolver {

    suspend fun resolveButton(
        button: KeyMapButton,
        layout: KeyMapLayout,
        repository: ProductRepository,
        ctx: LocationResolutionContext,
        groups: List<ProductGroup>,
    ): KeyMapGridCell.Button {
        // A label that cleans to null or to blank text is ignored, and the label is then built
        // from catalog data by autoLabel.
        val explicit = cleanCatalogLabel(button.label)?.takeIf { it.isNotBlank() }
        val label = explicit ?: autoLabel(button, layout, repository, ctx, groups)
        // The product is looked up for every action type that has a product id, not only for
        // product buttons.
        val product = productForButton(button, repository)
        val variantId = when (button.actionType) {
            KeyMapActionType.PRODUCT_FIXED_VARIANT -> {
                val pid = button.productId?.trim()?.takeIf { it.isNotEmpty() }
                // With no usable product id, the configured variant id is passed through
                // unchecked.
                if (pid == null) {
                    button.variantId
                } else {
                    val v = findVariation(pid, button.variantId, repository, ctx)
                    // A configured variantId is kept even when it matches no visible variation.
                    // The looked-up id is used only when none is set: with variations at sortOrder
                    // 2 and 1, the one at 1 is chosen.
                    button.variantId ?: v?.id
                }
            }
            else -> null
        }
        // The boolean is true only for product-action buttons whose product was found. The
        // product's image and colour win over the button's colour.
        return KeyMapGridCell.Button(
            label,
            button.color,
            button,
            (button.actionType == KeyMapActionType.PRODUCT_FIXED_VARIANT ||
                button.actionType == KeyMapActionType.PRODUCT_SELECT_VARIANT) &&
                product != null,
            product?.imageUrl,
            product?.color ?: button.color,
            product?.id,
            variantId,
        )
    }

    private suspend fun productForButton(
        button: KeyMapButton,
        repository: ProductRepository,
    ): Product? {
        // A null or whitespace-only id returns null without a repository call.
        val pid = button.productId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return repository.getProductById(pid)
    }

    private suspend fun autoLabel(
        button: KeyMapButton,
        layout: KeyMapLayout,
        repository: ProductRepository,
        ctx: LocationResolutionContext,
        groups: List<ProductGroup>,
    ): String {
        return when (button.actionType) {
            KeyMapActionType.PRODUCT_FIXED_VARIANT -> {
                // A blank product id skips both lookups, so the label is built from the hints
                // alone.
                val pid = button.productId?.takeIf { it.isNotBlank() }
                    ?: return formatProductAndVariantLabel(
                        button.productNameHint,
                        button.variantNameHint,
                    )
                val product = repository.getProductById(pid)
                val variation = findVariation(pid, button.variantId, repository, ctx)
                // Each part falls back to its hint on its own, so a found product with no matching
                // variation still shows the product's catalog name.
                formatProductAndVariantLabel(
                    productName = product?.name ?: button.productNameHint,
                    variantDesc = variation?.description ?: button.variantNameHint,
                )
            }
            KeyMapActionType.PRODUCT_SELECT_VARIANT -> {
                // Any non-null id is looked up here, including a blank one.
                val product = button.productId?.let { repository.getProductById(it) }
                cleanCatalogLabel(product?.name ?: button.productNameHint) ?: "Product"
            }
            KeyMapActionType.FUNCTION -> friendlyFunctionLabel(button.functionKey)
            KeyMapActionType.NAVIGATE_KEYMAP -> {
                // A null target id, or an id missing from keyMapsById, gives "Page".
                button.targetKeymapId?.let { id ->
                    layout.keyMapsById[id]?.name
                } ?: "Page"
            }
            KeyMapActionType.NAVIGATE_GROUP,
            KeyMapActionType.NAVIGATE_PARENT_GROUP,
            KeyMapActionType.NAVIGATE_MASTER_GROUP,
            -> {
                // The first group with an equal id supplies the name. If no group matches, the
                // label is "Group".
                button.groupId?.let { gid ->
                    groups.firstOrNull { it.id == gid }?.name
                } ?: "Group"
            }
            KeyMapActionType.BLANK -> ""
            KeyMapActionType.UNKNOWN -> "?"
        }
    }

    private suspend fun findVariation(
        productId: String,
        variantId: String?,
        repository: ProductRepository,
        ctx: LocationResolutionContext,
    ): SellingVariation? {
        val all = repository.getVariationsForProduct(productId, ctx)
        // Variations whose description cleans to null are never offered as labels or as variant
        // ids.
        val visible = all.filter { cleanCatalogLabel(it.description) != null }
        if (visible.isEmpty()) return null
        if (variantId != null) {
            // The id match ignores case. An unmatched id falls back to the variation with the
            // lowest sortOrder, just as a null id does.
            return visible.find { it.id.equals(variantId, ignoreCase = true) } ?: visible.minByOrNull { it.sortOrder }
        }
        return visible.minByOrNull { it.sortOrder }
    }

    /** Human-readable till button label for a function key. */
    fun friendlyFunctionLabel(functionKey: String?): String {
        // Matching uses the trimmed, lowercased key, but the fallback reformats the untrimmed
        // original: "gift_card" gives "Gift card", and null gives "Function".
        return when (functionKey?.trim()?.lowercase()) {
            "select_key_set", "key_set", "keymap_set" -> "Key set"
            "cash" -> "Cash"
            "card" -> "Card"
            "cancel" -> "Cancel"
            "void" -> "Void"
            "discount" -> "Discount"
            "hold", "hold_sale", "held_sale", "held sale", "hold sale" -> "Hold Sale"
            "note" -> "Note"
            "tables" -> "Tables"
            "member" -> "Member"
            "open_item" -> "Open item"
            "price_level" -> "Price level"
            "no_sale" -> "No Sale"
            "logout" -> "Logout"
            "subtotal" -> "Subtotal"
            "voucher" -> "Voucher"
            "transaction_description" -> "Txn description"
            else -> functionKey?.replace('_', ' ')?.replaceFirstChar { it.uppercaseChar() } ?: "Function"
        }
    }

    /** Maps a configured function key to the till's dispatch key. */
    fun mapFunctionKey(functionKey: String?): TillFunctionKey {
        // Uses the same trimmed, lowercased matching as friendlyFunctionLabel. "price_level" and
        // "subtotal" have labels there but no case here, so they map to UNKNOWN.
        return when (functionKey?.trim()?.lowercase()) {
            "select_key_set", "key_set", "keymap_set" -> TillFunctionKey.KEY_SET
            "cash" -> TillFunctionKey.CASH
            "card" -> TillFunctionKey.CARD
            "cancel" -> TillFunctionKey.CLEAR_BASKET
            "void" -> TillFunctionKey.VOID_ITEM
            "discount" -> TillFunctionKey.DISCOUNT
            "hold", "hold_sale", "held_sale", "held sale", "hold sale" -> TillFunctionKey.HOLD_SALE
            "note" -> TillFunctionKey.NOTE
            "tables" -> TillFunctionKey.TABLES
            "member" -> TillFunctionKey.MEMBER
            "open_item" -> TillFunctionKey.PRICE_OVERRIDE
            "no_sale" -> TillFunctionKey.NO_SALE
            "logout" -> TillFunctionKey.LOGOUT
            "voucher" -> TillFunctionKey.VOUCHER
            "transaction_description" -> TillFunctionKey.TRANSACTION_DESCRIPTION
            else -> TillFunctionKey.UNKNOWN
        }
    }

    fun formatProductAndVariantLabel(productName: String?, variantDesc: String?): String {
        val prod = cleanCatalogLabel(productName)
        val variant = cleanCatalogLabel(variantDesc)
        return when {
            // Only a variant that differs from the product name, ignoring case, is added on a
            // second line. ("Latte", "Large") gives "Latte\nLarge", while ("Latte", "latte") gives
            // "Latte".
            prod != null && variant != null && !variant.equals(prod, ignoreCase = true) ->
                "$prod\n$variant"
            prod != null -> prod
            variant != null -> variant
            else -> "Product"
        }
    }

    /**
     * Mirrors autoLabel using only data stored on the button, so navigation buttons always get the
     * generic "Page" or "Group".
     */
    fun fallbackLabel(button: KeyMapButton): String {
        cleanCatalogLabel(button.label)?.let { return it }
        return when (button.actionType) {
            KeyMapActionType.PRODUCT_FIXED_VARIANT ->
                formatProductAndVariantLabel(button.productNameHint, button.variantNameHint)
            KeyMapActionType.PRODUCT_SELECT_VARIANT ->
                cleanCatalogLabel(button.productNameHint) ?: "Product"
            KeyMapActionType.FUNCTION -> friendlyFunctionLabel(button.functionKey)
            KeyMapActionType.NAVIGATE_KEYMAP -> "Page"
            KeyMapActionType.NAVIGATE_GROUP,
            KeyMapActionType.NAVIGATE_PARENT_GROUP,
            KeyMapActionType.NAVIGATE_MASTER_GROUP,
            -> "Group"
            KeyMapActionType.BLANK -> ""
            KeyMapActionType.UNKNOWN -> "?"
        }
    }

    fun displayLabel(cell: KeyMapGridCell.Button): String {
        // The cell's resolved label wins. If it cleans to null, the source button is labelled
        // again from its own data.
        cleanCatalogLabel(cell.label)?.let { return it }
        return fallbackLabel(cell.source)
    }

    /**
     * The product id keeps its case and the variant id is lowercased, so (" P1 ", "AbC") gives
     * "P1|abc". Both map writers and readers must build keys here to match.
     */
    fun productVariantQtyKey(productId: String, variantId: String): String =
        "${productId.trim()}|${variantId.trim().lowercase()}"

    /** Basket quantity shown on a key-map button (variant lines use the product+variant key). */
    fun basketQtyForCell(
        cell: KeyMapGridCell.Button,
        qtyByProductId: Map<String, Int>,
        qtyByProductVariantId: Map<String, Int>,
    ): Int {
        // A cell with no product id always shows 0.
        val pid = cell.basketProductId?.trim()?.takeIf { it.isNotEmpty() } ?: return 0
        val vid = cell.basketVariantId?.trim()?.takeIf { it.isNotEmpty() }
        // When a variant id is present, only the variant map is consulted. There is no fallback to
        // the product's overall total.
        return if (vid != null) {
            qtyByProductVariantId[productVariantQtyKey(pid, vid)] ?: 0
        } else {
            qtyByProductId[pid] ?: 0
        }
    }
}
