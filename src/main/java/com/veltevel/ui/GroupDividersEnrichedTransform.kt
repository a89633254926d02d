package com.veltevel.ui

/**
 * Post-enrichment transformation. Passes the list through unchanged; the override does not
 * alter it.
 */
internal fun ProductListViewModel.groupDividersEnrichedTransform(
    list: List<ProductListItem>,
    override: ProductListViewModel.OrderPriceLevelOverride?,
): List<ProductListItem> = list
