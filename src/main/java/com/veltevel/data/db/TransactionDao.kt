/*
 * Local transaction log that feeds upload. Rows are inserted once and read in creation order in
 * batches of up to 200 while uploaded = 0. Each row is then flagged by id with an upload time.
 * Separate synced and customer-phone columns are changed only under guarded conditions.
 */
package com.veltevel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevel.data.entities.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface TransactionDao {

    /**
     * ABORT makes a duplicate primary key throw instead of overwriting an existing transaction.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(txn: Transaction)

    /**
     * Oldest first and capped at 200, so a large backlog needs repeated calls after earlier rows
     * are marked uploaded.
     */
    @Query("SELECT * FROM transactions WHERE uploaded = 0 ORDER BY created_at ASC LIMIT 200")
    suspend fun getPendingUpload(): List<Transaction>

    @Query("SELECT COUNT(*) FROM transactions WHERE uploaded = 0")
    fun getPendingUploadCountFlow(): Flow<Int>

    @Query("UPDATE transactions SET uploaded = 1, uploaded_at = :timestamp WHERE id = :id")
    suspend fun markAsUploaded(id: String, timestamp: Long)

    @Query("SELECT * FROM transactions WHERE client_txn_id = :clientTxnId LIMIT 1")
    suspend fun getByClientTxnId(clientTxnId: String): Transaction?

    @Query("SELECT * FROM transactions ORDER BY created_at DESC LIMIT :limit")
    suspend fun getRecentTransactions(limit: Int = 500): List<Transaction>

    @Query("DELETE FROM transactions")
    suspend fun deleteAll()

    /**
     * The uploaded = 0 guard means an already uploaded transaction is never removed by this call.
     */
    @Query("DELETE FROM transactions WHERE id = :id AND uploaded = 0")
    suspend fun deletePendingById(id: String)

    /**
     * Counts only completed transactions for this stored sale whose synced value is 0; rows with
     * synced 2 are excluded.
     */
    @Query("SELECT COUNT(*) FROM transactions WHERE stored_sale_uuid = :ssuuid AND synced = 0 AND status = 'COMPLETED'")
    suspend fun countSettlementsForStoredSale(ssuuid: String): Int

    /**
     * Only fills a missing phone; a transaction that already has one keeps it, even when the new
     * value differs.
     */
    @Query("UPDATE transactions SET customer_phone = :phone WHERE client_txn_id = :clientTxnId AND customer_phone IS NULL")
    suspend fun updateCustomerPhone(clientTxnId: String, phone: String?)

    /**
     * Moves synced from 2 back to 0 for this transaction and leaves rows in any other state
     * untouched.
     */
    @Query("UPDATE transactions SET synced = 0 WHERE client_txn_id = :clientTxnId AND synced = 2")
    suspend fun releaseSyncHold(clientTxnId: String)
}
