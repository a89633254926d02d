package com.veltevel.ui

/** Строка корзины для отображения вместе с признаком ожидания. */
data class BasketDisplayItem(
    val item: BasketItem,
    val isPending: Boolean
)
