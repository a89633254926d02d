package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltevel.data.membership.AttachedMember
import com.veltevel.data.membership.isValidMemberCatalogId
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.repositories.ProductRepository
import com.veltevel.data.sync.LocationResolutionContext
import com.veltevel.data.sync.ProductLocationResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    internal val repository: ProductRepository

    internal val tillConfigStore: TillConfigStore

    private val _orderPriceLevelOverride = MutableStateFlow(OrderPriceLevelOverride())

    // True when the next sale is a return.
    private val _returnModeNextSale = MutableStateFlow(false)

    val returnModeNextSale: StateFlow<Boolean> = _returnModeNextSale

    // Member attached to the current sale.
    private val _attachedMember = MutableStateFlow<AttachedMember?>(null)

    /** Attached member, or null when none is attached. */
    val attachedMember: StateFlow<AttachedMember?> = _attachedMember

    /** True when the basket's line totals add up to a negative amount. */
    fun isRefundBasket(items: List<BasketItem> = getItemsForPayment()): Boolean =
        items.sumOf { it.lineTotal } < -0.001

    /**
     * The banner shows for a flagged return, or when the basket total is below -0.001, a margin
     * for floating-point rounding.
     */
    fun shouldShowRefundBanner(): Boolean =
        _returnModeNextSale.value || isRefundBasket()

    fun locationResolutionContext(): LocationResolutionContext {
        val override = _orderPriceLevelOverride.value
        return ProductLocationResolver.contextFrom(
            tillConfigStore,
            override.id,
            override.name
        )
    }

    /** Default price level name for catalog/location resolution (order override or till). */
    fun effectivePriceLevelName(): String? {
        val fromLocation = ProductLocationResolver.normalizePriceLevelName(
            locationResolutionContext().defaultPriceLevel
        )
        // A location default price level wins over resolving the order override.
        if (fromLocation != null) return fromLocation
        val override = _orderPriceLevelOverride.value
        return ProductLocationResolver.resolvePriceLevelNameForTransaction(
            tillConfigStore,
            override.id,
            override.name
        )
    }

    fun priceLevelNameForTransaction(): String? {
        dropStaleOrderPriceLevelOverrideIfNeeded()
        return effectivePriceLevelName()
    }

    private suspend fun inferPriceLevelNameFromBasketItems(items: List<BasketItem>): String? {
        val defaultPriceLevel = ProductLocationResolver.normalizePriceLevelName(
            locationResolutionContext().defaultPriceLevel
        )
        for (item in items) {
            // Open-priced and saved-charge lines have no catalog product, so they can't suggest a
            // price level.
            if (item.productId.startsWith("open-") || item.productId == "saved-charge") continue
            val product = repository.getProductById(item.productId) ?: continue
            val inferred = ProductLocationResolver.inferPriceLevelNameFromUnitPrice(
                ProductLocationResolver.readExtras(product),
                item.unitPrice,
                defaultPriceLevel
            )
            // The first line whose unit price matches a level decides. Later lines are not
            // checked.
            if (inferred != null) return inferred
        }
        // No line matched, so the location default is used. This may be null.
        return defaultPriceLevel
    }

    private suspend fun resolvePriceLevelNameForPersist(
        explicit: String?,
        items: List<BasketItem>
    ): String? {
        // Fallback order: an explicit name, then the current transaction level, then a level
        // inferred from basket prices, then the catalog. Each step runs only when the earlier one
        // gives null.
        ProductLocationResolver.normalizePriceLevelName(explicit)?.let { return it }
        priceLevelNameForTransaction()?.let { return it }
        inferPriceLevelNameFromBasketItems(items)?.let { return it }
        return ProductLocationResolver.resolvePriceLevelNameFromCatalog(
            tillConfigStore,
            repository.collectDistinctPriceLevelNames(),
            _orderPriceLevelOverride.value.id,
            _orderPriceLevelOverride.value.name
        )
    }

    /** Clears the order override when it no longer resolves to a venue price level. */
    private fun dropStaleOrderPriceLevelOverrideIfNeeded() {
        val override = _orderPriceLevelOverride.value
        if (!override.isSet) return
        if (ProductLocationResolver.resolveOrderPriceLevel(
                tillConfigStore,
                override.id,
                override.name
            ) != null
        ) return
        // Repricing is turned off because this clearing happens while reading the level, not from
        // a user choice.
        setOrderPriceLevelOverride(null, null, repriceBasket = false)
    }

    /** Choose a venue price level for the current order. Null clears the override. */
    fun setOrderPriceLevelOverride(
        levelId: String?,
        levelName: String? = null,
        repriceBasket: Boolean = true
    ) {
        val trimmedId = levelId?.trim()?.takeIf { it.isNotEmpty() }
        val trimmedName = levelName?.trim()?.takeIf { it.isNotEmpty() }
        // Blank inputs count as null. With no name given, the name is looked up from the venue
        // level for the id.
        val resolvedName = trimmedName
            ?: trimmedId?.let { tillConfigStore.findVenuePriceLevelById(it)?.name }
        val next = OrderPriceLevelOverride(trimmedId, resolvedName)
        // Setting the same id and name again does not start a reprice.
        val changed = _orderPriceLevelOverride.value != next
        _orderPriceLevelOverride.value = next
        if (changed && repriceBasket) {
            viewModelScope.launch(Dispatchers.IO) {
                repriceBasketForCurrentPriceLevel()
            }
        }
    }
    fun activeOrderPriceLevelId(): String? = _orderPriceLevelOverride.value.id

    /** Trimmed member id, or null when it is not a valid catalog id. */
    fun currentMemberId(): String? =
        _attachedMember.value?.id?.trim()?.takeIf { isValidMemberCatalogId(it) }

    /**
     * A blank member number is returned as null.
     */
    fun currentMemberNumber(): String? =
        _attachedMember.value?.memberNumber?.trim()?.takeIf { it.isNotEmpty() }
}
