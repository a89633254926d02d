/*
 * Immutable record of one configurator pick: its product, optional custom text, price and step.
 */
package com.veltevel.data.entities

data class ConfiguratorSelection(
    val productId: String = "",
    val productName: String = "",
    val customDescription: String? = null,
    val price: Double,
    val stepName: String,
    val isMainProduct: Boolean = false
)
