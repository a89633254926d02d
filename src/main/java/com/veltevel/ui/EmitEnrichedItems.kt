/*
 * Turns a raw product list into priced grid rows and emits them once to the collector. Variations
 * are fetched in one batch. Each product then passes a price-level check and a location check
 * before it is paired with its display price, while group dividers always pass through. If
 * products went in but none came out, a diagnostic line is logged first.
 */
package com.veltevel.ui

import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.sync.ProductLocationResolver
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun ProductListViewModel.emitEnrichedItems(
    items: List<ProductListItem>,
    collector: FlowCollector<List<ProductListItemWithPriceAndQty>>,
) {
        // One context is shared by both hide checks and price resolution, so all products are
        // judged against the same location and level.
        val context = locationResolutionContext()
        // Master gate for the venue-price-level filter.
        val usePriceLevelFilter =
            ProductLocationResolver.venuePriceLevelMasterActive(tillConfigStore)

        // Diagnostic counters for the visibility decision.
        var hiddenByPriceLevel = 0
        var hiddenByLocation = 0

        // Batched fetch: one call for all products instead of one per product
        val productIds = items.filterIsInstance<ProductListItem.ProductItem>().map { it.product.id }
        // A divider-only or empty list gets an empty map without a repository call.
        val variationsMap = if (productIds.isNotEmpty()) {
            repository.getVariationsGroupedByProductIds(productIds)
        } else {
            emptyMap()
        }

        val result = items.mapNotNull { item ->
            when (item) {
                is ProductListItem.GroupDivider ->
                    ProductListItemWithPriceAndQty.GroupDivider(item.productGroup)
                is ProductListItem.ProductItem -> {
                    // Missing map entries count as no variations.
                    val variations = variationsMap[item.product.id] ?: emptyList()
                    // Hide products unavailable at the effective price level.
                    // Only apply when the master toggle is on (usePriceLevelFilter true).
                    if (usePriceLevelFilter && ProductLocationResolver.isUnavailableAtEffectivePriceLevel(
                            item.product,
                            context,
                            variations,
                        )
                    ) {
                        // Returning null drops the row; this check runs first, so a product hidden
                        // here is never counted under location.
                        hiddenByPriceLevel++
                        return@mapNotNull null
                    }
                    // Reached only when the filter is off or passed; the result gives both the
                    // hidden flag and the display unit price.
                    val priceResult = ProductLocationResolver.resolveProduct(
                        item.product,
                        variations,
                        context,
                    )
                    if (priceResult.hidden) {
                        hiddenByLocation++
                        return@mapNotNull null
                    }

                    ProductListItemWithPriceAndQty.ProductItem(
                        ProductWithPrice(item.product, priceResult.displayUnitPrice)
                    )
                }
            }
        }

        // Surface silent data loss: products exist but all hidden.
        val productCountIn = items.count {
            it is ProductListItem.ProductItem
        }
        val productCountOut = result.count {
            it is ProductListItemWithPriceAndQty.ProductItem
        }
        // Example: 12 products in and 0 out logs; no products in, or any surviving product, logs
        // nothing.
        if (productCountIn > 0 && productCountOut == 0) {
            val effectiveLevel = context.defaultPriceLevel
            val tillDefaultLevel = tillConfigStore.defaultPriceLevel ?: "(none)"
            val venueLevelCount = tillConfigStore.venuePriceLevels.size
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.ProductSync,
                "productGrid: all $productCountIn products hidden (effectivePriceLevel=${effectiveLevel ?: "(none)"} tillDefaultPriceLevel=$tillDefaultLevel venueLevels=$venueLevelCount hiddenByPriceLevel=$hiddenByPriceLevel hiddenByLocation=$hiddenByLocation venuePriceLevels=${tillConfigStore.venuePriceLevelsEnabled} multiLocation=${context.multipleLocationsEnabled} locationId=${context.locationId ?: "(none)"})",
            )
        }
        // Emitted even when empty or holding only dividers.
        collector.emit(result)
}
