/*
 * Defines the Room row for the products table. Every column except id and name is nullable or has
 * a default, so a Product can be built from those two alone. createdAt and updatedAt default to
 * the current epoch milliseconds when the object is built, separately from the string createdDate
 * and updatedDate.
 */
package com.veltevel.data.entities

import androidx.room.Entity

/**
 * Only id forms the key, so two Products sharing an id map to one row.
 */
@Entity(tableName = "products", primaryKeys = ["id"])
data class Product(
    val id: String,
    val name: String,
    val longName: String? = null,
    val otherLanguageName: String? = null,
    val description: String? = null,
    val barcode: String? = null,
    val imageUrl: String? = null,
    val color: String? = null,
    val isOpenItem: Boolean = false,
    val isConfiguratorModifier: Boolean = false,
    val isActive: Boolean = true,
    val departmentId: String? = null,
    val productGroupId: String? = null,
    val productConfiguratorId: String? = null,
    val sortingId: String? = null,
    val logicalPrinterId: String? = null,
    val standardUnitName: String? = null,
    val standardUnitQty: Double? = null,
    val standardUnitType: String? = null,
    val basePrice: Double? = null,
    val sortOrder: Int = 0,
    val createdDate: String? = null,
    val updatedDate: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val syncExtrasJson: String? = null
)
