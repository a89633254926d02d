package com.veltevel

import com.veltevel.ui.BasketDisplayItem

internal fun refundModeBannerVisible(
    returnMode: Boolean,
    items: List<BasketDisplayItem>
): Boolean {
    // A negative net total means the basket already holds returned items.
    val netBasketTotal = items.sumOf { it.item.lineTotal }
    // The -0.001 tolerance stops rounding residue just below zero from showing the banner.
    return returnMode || netBasketTotal < -0.001
}
