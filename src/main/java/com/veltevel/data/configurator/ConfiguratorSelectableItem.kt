package com.veltevel.data.configurator

/**
 * A single selectable option within a [ConfiguratorStepDefinition].
 *
 * @param productId       Product ID for the selected line.
 * @param productName     Product name.
 * @param customDescription Optional description override.
 * @param price           Base price.
 * @param priceByVariation Per-variation prices.
 *
 * Structured modifier model for local configurator picking.
 * [priceByVariation] maps configurator selectable-item variation name -> price override.
 */
data class ConfiguratorSelectableItem(
    val productId: String = "",
    val productName: String = "",
    val customDescription: String? = null,
    val price: Double,
    val priceByVariation: Map<String, Double> = emptyMap(),
)
