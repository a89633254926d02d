/*
 * Room row queuing a kitchen print for one printer station, with its lines held as a single
 * string.
 */
package com.veltevel.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate it on insert.
 */
@Entity(tableName = "pending_kitchen_prints")
data class PendingKitchenPrint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val printerStationId: String,
    val linesJson: String,
    val tableName: String? = null,
    val orderNumber: String? = null,
    val tillName: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val status: Int = 0,
    val sentAt: Long? = null
)
