/*
 * Packs items, split mode and selected indices into the triple that the basket dialog collector
 * destructures.
 */
package com.veltevel

import com.veltevel.ui.BasketDisplayItem

internal fun basketDialogState(
    items: List<BasketDisplayItem>,
    splitMode: Boolean,
    selected: Set<Int>
): Triple<List<BasketDisplayItem>, Boolean, Set<Int>> = Triple(items, splitMode, selected)
