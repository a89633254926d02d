package com.veltevel.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.api.StaffUser
import com.veltevel.data.entities.ConfiguratorSelection
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.SellingVariation
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TableActionTrace
import com.veltevel.data.repositories.ProductRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: ProductRepository

    // Return mode: when set, a walk-in sale adds lines with negative quantities.
    private val _returnModeNextSale = MutableStateFlow(false)

    private val _basketItems = MutableStateFlow<List<BasketItem>>(emptyList())
    /** Items pending for the current table. */
    private val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())

    // Quantity preselected for the next product add.
    private val _pendingAddQuantity = MutableStateFlow(1)

    // Current table. When set, add-to-cart goes to the pending list.
    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)

    suspend fun getVariationsForProduct(productId: String): List<SellingVariation> =
        repository.getVariationsForProduct(productId, locationResolutionContext())

    suspend fun getProductById(productId: String): Product? = repository.getProductById(productId)

    suspend fun findProductByScanValue(value: String): Product? = withContext(Dispatchers.IO) {
        repository.findProductByScanValue(value, tillLocationId())
    }

    suspend fun findStaffByScanValue(value: String): StaffUser? = withContext(Dispatchers.IO) {
        repository.findStaffByScanValue(value)
    }

    suspend fun findTableByScanValue(value: String): ScannedTable? = withContext(Dispatchers.IO) {
        repository.findTableByScanValue(value)?.let { ScannedTable(id = it.id, number = it.number) }
    }

    suspend fun isProductHiddenAtLocation(productId: String): Boolean =
        repository.isProductHiddenAtLocation(productId, locationResolutionContext())

    /**
     * True when the active basket (table pending list or walk-in basket) has a line
     * that a configurator modifier can attach to.
     */
    fun hasConfiguratorModifierParent(): Boolean =
        !(if (_currentTable.value != null) _pendingItems.value else _basketItems.value).isEmpty()


    /**
     * Builds a fallback base selling variation from the product's standard unit and base price.
     */

    fun syntheticBaseVariation(product: Product): SellingVariation {
        // A null or blank unit name falls back to "Standard".
        val safeBaseName = product.standardUnitName?.takeIf { it.isNotBlank() } ?: "Standard"
        // A null, zero or negative unit quantity falls back to 1.0.
        val safeUnitQty = product.standardUnitQty
            ?.takeIf { it > 0.0 }
            ?: 1.0
        // "ml" is used only when the unit quantity is positive and the unit name is non-blank.
        // Otherwise it is "unit".
        val safeUnitText = if ((product.standardUnitQty ?: 0.0) > 0.0 && !product.standardUnitName.isNullOrBlank()) {
            "ml"
        } else {
            "unit"
        }
        // A null, negative, NaN or infinite base price becomes 0.0.
        val safePrice = product.basePrice
            ?.takeIf { it >= 0.0 && it.isFinite() }
            ?: 0.0
        // The id is the product id plus a fixed suffix, so repeated calls for one product give the
        // same id.
        return SellingVariation(
            id = "${product.id}-fallback-base",
            productId = product.id,
            description = safeBaseName,
            quantity = safeUnitQty,
            unitText = safeUnitText,
            costPrice = 0.0,
            price = safePrice,
            lightspeedStockLevel = 0
        )
    }

    fun addToBasketWithVariation(product: Product, variation: SellingVariation, quantity: Int = _pendingAddQuantity.value) {
        try {
            val freshProduct = freshProductForSale(product)
            // Modifier products never become lines of their own. They are folded into the last
            // line, and the attach result is not used here.
            if (freshProduct.isConfiguratorModifier) {
                attachConfiguratorModifierToLastLine(freshProduct, variation, quantity)
                return
            }
            // Do not attempt to sell products that are excluded by current level pricing.
            if (isProductUnavailableAtCurrentPriceLevel(freshProduct)) {
                toastUnavailableAtCurrentPriceLevel()
                return
            }
            // A zero or negative requested quantity becomes 1, and anything above 999 becomes 999.
            val qty = quantity.coerceIn(1, 999)
            // Only walk-in sales in return mode take a negative quantity. Table lines are always
            // positive.
            val effectiveQty = if (_currentTable.value == null && _returnModeNextSale.value) -qty else qty
            // Table: add to pending. Walk-in: add to direct sale basket.
            val (items, setItems) = if (_currentTable.value != null) {
                _pendingItems.value to { newList: List<BasketItem> -> _pendingItems.value = newList }
            } else {
                _basketItems.value to { newList: List<BasketItem> -> _basketItems.value = newList }
            }
            val existingIndex = items.indexOfFirst {
                // Only plain lines merge: same product, same variation description, unit price
                // within 0.0001, and no configurator selections. Configured lines always get their
                // own line.
                it.productId == freshProduct.id && it.variationDesc == variation.description && kotlin.math.abs(it.unitPrice - variation.price) < 0.0001 && it.configuratorSelections.isEmpty()
            }
            val newItems = if (existingIndex >= 0) {
                val item = items[existingIndex]
                items.toMutableList().apply {
                    set(
                        existingIndex,
                        item.copy(quantity = item.quantity + effectiveQty),
                    )
                }
            } else {
                val newItem = newBasketLine(freshProduct, variation, effectiveQty)
                items + newItem
            }
            setItems(newItems)
            // The abandon snapshot is reset only for the list that was changed.
            if (_currentTable.value == null) resetWalkInBasketAbandonSnapshot() else resetPendingTabAbandonSnapshot()
            if (_currentTable.value != null) {
                dropPendingOverlappingServer()
                TableActionTrace.trace(getApplication(), "ADD_TO_BASKET", "${freshProduct.name} x$effectiveQty (pending ${_pendingItems.value.size} lines)")
            }
            reapplyMemberDiscountAfterBasketChange()
            // For a table, the pending list is read again after the calls above instead of reusing
            // newItems.
            val basketSnapshot = if (_currentTable.value != null) _pendingItems.value else newItems
            // This lookup has no price check, so it can report another plain line with the same
            // product and description.
            val finalItem = basketSnapshot.find { it.productId == freshProduct.id && it.variationDesc == variation.description && it.configuratorSelections.isEmpty() }
            val ctx = if (_currentTable.value != null) "table" else "sale"
            if (finalItem != null) {
                ComponentLogger.log(
                    getApplication(),
                    ComponentLogger.Component.TransactionLog,
                    "ITEM_ADD $ctx product=${freshProduct.name} variation=${variation.description} qty=${finalItem.quantity} unitPrice=${variation.price} lineTotal=${finalItem.lineTotal}",
                )
            } else {
                ComponentLogger.log(
                    getApplication(),
                    ComponentLogger.Component.TransactionLog,
                    "ITEM_ADD $ctx product=${freshProduct.name} variation=${variation.description} qty=${effectiveQty} (line not found after add — basket size=${basketSnapshot.size})",
                )
            }
            // The preselected quantity returns to 1 only after a successful add. After a failure
            // it keeps its value.
            setPendingAddQuantity(1)
        } catch (e: Throwable) {
            // Any failure is logged and not rethrown, so the caller cannot tell the add did not
            // happen.
            Log.e("ProductListViewModel", "addToBasketWithVariation failed productId=${product.id} variation=${variation.id}", e)
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.TransactionLog,
                "ITEM_ADD_FAILED productId=${product.id} variationId=${variation.id} error=${e.message}",
                e,
            )
        }
    }

    /** Add item with configurator. Table: to pending; walk-in: to basket. */
    fun addToBasketWithConfigurator(
        product: Product,
        variation: SellingVariation,
        selections: List<ConfiguratorSelection>,
        unitPriceWithExtras: Double,
        quantity: Int = _pendingAddQuantity.value,
    ) {
        val freshProduct = freshProductForSale(product)
        if (freshProduct.isConfiguratorModifier) {
            attachConfiguratorModifierToLastLine(freshProduct, variation, quantity)
            return
        }
        if (isProductUnavailableAtCurrentPriceLevel(freshProduct)) {
            toastUnavailableAtCurrentPriceLevel()
            return
        }
        val qty = quantity.coerceIn(1, 999)
        val effectiveQty = if (_currentTable.value == null && _returnModeNextSale.value) -qty else qty
        val (items, setItems) = if (_currentTable.value != null) {
            _pendingItems.value to { newList: List<BasketItem> -> _pendingItems.value = newList }
        } else {
            _basketItems.value to { newList: List<BasketItem> -> _basketItems.value = newList }
        }
        val newItem = newBasketLine(
            product = freshProduct,
            variation = variation,
            quantity = effectiveQty,
            unitPrice = unitPriceWithExtras,
            configuratorSelections = selections,
        )
        // A configured item is always appended, even when an identical line already exists.
        setItems(items + newItem)
        if (_currentTable.value == null) resetWalkInBasketAbandonSnapshot() else resetPendingTabAbandonSnapshot()
        reapplyMemberDiscountAfterBasketChange()
        val ctx = if (_currentTable.value != null) "table" else "sale"
        ComponentLogger.logVerbose(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "CONFIGURATOR_SELECTED ctx=$ctx baseProductId=${product.id} productConfiguratorId=${product.productConfiguratorId?.trim()?.ifBlank { null } ?: "(none)"} variation=${variation.description} qty=$effectiveQty lineTotal=${newItem.lineTotal}",
        )
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "ITEM_ADD $ctx product=${product.name} variation=${variation.description} cfg=${selections.size} qty=$effectiveQty unitPrice=$unitPriceWithExtras lineTotal=${newItem.lineTotal}",
        )
        setPendingAddQuantity(1)
    }

    /**
     * Attach modifier selections to the last basket line (configured product).
     * The modifier is a flat price add-on per unit.
     */
    fun attachConfiguratorModifierToLastLine(
        product: Product,
        variation: SellingVariation,
        quantity: Int = _pendingAddQuantity.value,
    ): ModifierAttachResult {
        val freshProduct = freshProductForSale(product)
        // A product that is not a modifier gets NeedsParent, the same result as an empty basket.
        if (!freshProduct.isConfiguratorModifier) return ModifierAttachResult.NeedsParent
        if (isProductUnavailableAtCurrentPriceLevel(freshProduct)) {
            toastUnavailableAtCurrentPriceLevel()
            return ModifierAttachResult.UnavailableAtPriceLevel
        }
        // Return mode is not checked here, so a modifier's quantity and price are never negated.
        val qty = quantity.coerceIn(1, 999)
        val (items, setItems) = if (_currentTable.value != null) {
            _pendingItems.value to { newList: List<BasketItem> -> _pendingItems.value = newList }
        } else {
            _basketItems.value to { newList: List<BasketItem> -> _basketItems.value = newList }
        }
        // An empty active list is left unchanged, because there is no line to attach to.
        if (items.isEmpty()) return ModifierAttachResult.NeedsParent

        // The parent is always the last line of the active list, whatever product it is.
        val lastIdx = items.lastIndex
        val base = items[lastIdx]
        val modifierId = freshProduct.id
        val modifierName = freshProduct.name

        // Each modifier unit becomes its own selection at the variation price, and their sum is
        // added to the parent's unit price, so it applies to every unit of that line. With qty 2
        // and price 0.50, two selections are appended and the unit price rises by 1.00.
        val modifierSelections = (1..qty).map {
            ConfiguratorSelection(
                groupId = modifierId,
                groupName = modifierName,
                optionName = null,
                price = variation.price,
                categoryId = "",
            )
        }
        val modifierDelta = modifierSelections.sumOf { it.price }
        val updated = base.copy(
            unitPrice = base.unitPrice + modifierDelta,
            configuratorSelections = base.configuratorSelections + modifierSelections,
        )
        setItems(items.toMutableList().apply { set(lastIdx, updated) })
        if (_currentTable.value == null) resetWalkInBasketAbandonSnapshot() else {
            resetPendingTabAbandonSnapshot()
            dropPendingOverlappingServer()
            TableActionTrace.trace(
                getApplication(),
                "ADD_CONFIGURATOR_MODIFIER",
                "${freshProduct.name} x$qty onto ${base.productName}",
            )
        }
        reapplyMemberDiscountAfterBasketChange()
        val ctx = if (_currentTable.value != null) "table" else "sale"
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "MODIFIER_ATTACH $ctx modifier=${freshProduct.name} price=${variation.price} qty=$qty parent=${base.productName} unitPrice=${updated.unitPrice} lineTotal=${updated.lineTotal}",
        )
        setPendingAddQuantity(1)
        return ModifierAttachResult.Success
    }

}
