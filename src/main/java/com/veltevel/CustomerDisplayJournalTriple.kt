/*
 * Packs basket lines, a totals pair and an optional saving into the Triple shape that
 * CustomerDisplayJournalCollector consumes.
 */
package com.veltevel

import com.veltevel.ui.BasketDisplayItem

internal fun customerDisplayJournalTriple(
    list: List<BasketDisplayItem>,
    pair: Pair<String, String>,
    d: Double?,
): Triple<List<BasketDisplayItem>, Pair<String, String>, Double?> =
    Triple(list, pair, d)
