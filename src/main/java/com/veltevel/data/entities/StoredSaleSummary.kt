/*
 * Room entity holding one summary row per sale: its name, total, discount and item count.
 */
package com.veltevel.data.entities

import androidx.room.Entity

/**
 * The ssuuid alone is the primary key, so venueId does not form part of it.
 */
@Entity(tableName = "stored_sale_summaries", primaryKeys = ["ssuuid"])
data class StoredSaleSummary(
    val venueId: String,
    val ssuuid: String,
    val name: String,
    val total: Double,
    val discountPercentage: Double = 0.0,
    val itemQtyCount: Int = 0
)
