package com.veltevel

import com.veltevel.ui.BasketDisplayItem

/** Named combiner for [kotlinx.coroutines.flow.combine] basket + held + selection. */
fun combineBasketState(
    displayItems: List<BasketDisplayItem>,
    hasHeldBills: Boolean,
    selectedLines: Set<Int>,
) = Triple(displayItems, hasHeldBills, selectedLines)
