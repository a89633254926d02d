package com.veltevel.ui

import java.util.UUID

/**
 * Returns and refunds count alike: quantities 2 and -1 give 3.
 */
internal fun journalItemQtyCount(items: List<BasketItem>): Int =
    items.sumOf { kotlin.math.abs(it.quantity) }.coerceAtLeast(0)

/** First 11 hex characters of a random UUID with the hyphens removed. */
internal fun generateSaleUuid(): String =
    UUID.randomUUID().toString().replace("-", "").take(11)
