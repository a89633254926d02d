/*
 * Defines the Room row stored in product_groups; only id and name are required, and every other
 * column defaults to null or zero.
 */
package com.veltevel.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "product_groups")
data class ProductGroup(
    @PrimaryKey val id: String,
    val name: String,
    val parentId: String? = null,
    val color: String? = null,
    val sortOrder: Int = 0,
    val venueId: String? = null,
    val businessId: String? = null,
    val locationId: String? = null
)
