/*
 * Store of online orders keyed by order_id. Targeted UPDATE methods change the payment, payload
 * and kitchen fields of one order, and each matches nothing when the id is absent. insert with a
 * conflicting key replaces the entire row, including the fields those updates set. observeAll
 * re-emits newest first whenever the table changes.
 */
package com.veltevel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevel.data.entities.PendingOnlineOrder
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingOnlineOrderDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(row: PendingOnlineOrder)

    @Query("SELECT * FROM pending_online_orders ORDER BY created_at_epoch_ms DESC")
    fun observeAll(): Flow<List<PendingOnlineOrder>>

    /**
     * Returns null when no order has this id.
     */
    @Query("SELECT * FROM pending_online_orders WHERE order_id = :id LIMIT 1")
    suspend fun getById(id: String): PendingOnlineOrder?

    @Query("UPDATE pending_online_orders SET payment_status = :status, paid_at_epoch_ms = :paidAt, payment_txn_id = :paymentTxnId WHERE order_id = :orderId")
    suspend fun markPaid(orderId: String, status: String, paidAt: Long, paymentTxnId: String)

    @Query("UPDATE pending_online_orders SET payload_json = :payloadJson, grand_total = :total, payment_method = :status, pos_reference = :reference, notes = :notes WHERE order_id = :orderId")
    suspend fun updatePayloadMeta(
        orderId: String,
        payloadJson: String,
        total: Double,
        status: String,
        reference: String?,
        notes: String?
    )

    /**
     * Sets only the kitchen flag and leaves payment and payload fields untouched.
     */
    @Query("UPDATE pending_online_orders SET kitchen_queued = :queued WHERE order_id = :orderId")
    suspend fun setKitchenQueued(orderId: String, queued: Boolean)
}
