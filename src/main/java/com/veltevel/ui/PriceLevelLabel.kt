/*
 * Labels a price level as its name plus the first eight characters of its id, e.g.
 * "Bar[abcdef12…]".
 */
package com.veltevel.ui

import com.veltevel.data.sync.PriceLevelRef

internal fun priceLevelPickerLabel(it: PriceLevelRef): String =
    "${it.name}[${it.id.take(8)}…]"
