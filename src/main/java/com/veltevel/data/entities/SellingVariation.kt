/*
 * Defines the Room row stored in selling_variations; costPrice and priceLevelsJson are optional,
 * and priceLevelsJson is kept as unparsed text in this class.
 */
package com.veltevel.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "selling_variations")
data class SellingVariation(
    @PrimaryKey val id: String,
    val productId: String,
    val description: String,
    val qty: Double,
    val unitType: String,
    val taxRate: Double,
    val price: Double,
    val costPrice: Double? = null,
    val sortOrder: Int = 0,
    val priceLevelsJson: String? = null
)
