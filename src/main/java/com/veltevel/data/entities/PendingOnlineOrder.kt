/*
 * Room row for an online order, tracking its payment state and whether it was queued for the
 * kitchen.
 */
package com.veltevel.data.entities

import androidx.room.Entity

/**
 * The orderId the caller supplies is the only key.
 */
@Entity(tableName = "pending_online_orders", primaryKeys = ["orderId"])
data class PendingOnlineOrder(
    val orderId: String,
    val payloadJson: String,
    val reference: String?,
    val notes: String?,
    val total: Double,
    val status: String = PendingOnlineOrderStatus.AWAITING_PAYMENT,
    val kitchenQueued: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val paidAt: Long? = null,
    val paymentTxnId: String? = null
)
