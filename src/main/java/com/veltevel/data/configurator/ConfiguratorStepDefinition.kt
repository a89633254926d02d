package com.veltevel.data.configurator

/**
 * Describes a single step inside a product configuration flow.
 *
 * @param stepName      Step label.
 * @param minSelection  Minimum number of products to select.
 * @param maxSelection  Maximum number of products to select.
 * @param selectableItems Options available for this step.
 * @param isMainProduct True for the main-product step.
 *
 * Parsed steps always have minSelection and maxSelection of at least 0; nothing checks that max is
 * not below min.
 */
data class ConfiguratorStepDefinition(
    val stepName: String,
    val minSelection: Int,
    val maxSelection: Int,
    val selectableItems: List<ConfiguratorSelectableItem>,
    val isMainProduct: Boolean = false,
)
