/*
 * Defines the Room row for the product_configurators table, with the configurator's definition
 * held as a JSON string.
 */
package com.veltevel.data.entities

import androidx.room.Entity

/**
 * The key is id alone; venueId is not part of it.
 */
@Entity(tableName = "product_configurators", primaryKeys = ["id"])
data class ProductConfigurator(
    val id: String,
    val venueId: String,
    val name: String,
    val description: String?,
    val isActive: Boolean,
    val definitionJson: String,
    val updatedAt: Long = System.currentTimeMillis()
)
