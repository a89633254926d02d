package com.veltevel.data.entities

/**
 * createdAt defaults to construction time in epoch milliseconds.
 */
data class PendingKitchenPrint(
    val id: Long = 0,
    val printerStationId: String,
    val linesJson: String,
    val tableName: String? = null,
    val orderNumber: String? = null,
    val tillName: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val status: Int = 0,
    val sentAt: Long? = null
)
