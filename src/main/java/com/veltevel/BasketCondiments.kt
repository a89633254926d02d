/*
 * Joins a basket item's configurator selection labels with commas for its subtitle, or returns
 * null when there are none.
 */
package com.veltevel

import com.veltevel.data.entities.displayLabel
import com.veltevel.ui.BasketItem

internal fun basketCondimentSubtitle(item: BasketItem): String? =
    if (item.configuratorSelections.isEmpty()) null
    else item.configuratorSelections.joinToString(", ") { it.displayLabel() }
