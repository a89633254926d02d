package com.veltevel.data.entities

/**
 * Data class, so equality and copy cover every field; total is a Double, so it carries
 * floating-point rounding.
 */
data class StoredSaleSummary(
    val venueId: String,
    val ssuuid: String,
    val name: String,
    val total: Double,
    val discountPercentage: Double = 0.0,
    val itemQtyCount: Int = 0
)
