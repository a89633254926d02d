package com.veltevel.ui

import com.veltevel.data.entities.ConfiguratorSelection

/**
 * Элемент корзины.
 */
data class BasketItem(
    val productId: String,
    val productName: String,
    val variationDesc: String,
    val unitPrice: Double,          // цена одной единицы
    val taxRate: Double,
    val quantity: Int,
    val discountAmount: Double = 0.0,
    val configuratorSelections: List<ConfiguratorSelection> = emptyList(),
    val variantId: String? = null,
    val variationName: String? = null,
    val productGroupId: String? = null
) {
    /**
     * The discount is taken once per line, not per unit.
     */
    val lineTotal: Double get() = unitPrice * quantity - discountAmount

    /**
     * Часть этой позиции из [quantityToSplit] единиц (в пределах 1..|quantity|), знак
     * количества сохраняется, скидка режется пропорционально. Если берётся всё — возвращает this.
     */
    fun withSplitQuantity(quantityToSplit: Int): BasketItem {
        val abs = kotlin.math.abs(quantity)
        // Quantity must be nonzero: for 0 the range 1..0 is empty and coerceIn throws. Example:
        // quantity -4, discount 2.0, split 3 gives quantity -3 and discount 1.5.
        val q = quantityToSplit.coerceIn(1, abs)
        if (q == abs) return this
        val signedQ = if (quantity < 0) -q else q
        val frac = q.toDouble() / abs
        return copy(quantity = signedQ, discountAmount = discountAmount * frac)
    }
}
