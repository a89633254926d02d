package com.veltevel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevel.data.entities.ElectronicJournalEntry

/**
 * Entries are ordered per register by sequence_number. insert uses ABORT, so a conflicting entry
 * throws instead of overwriting.
 */
@Dao
interface ElectronicJournalDao {

    // ── Write ─────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entry: ElectronicJournalEntry): Long

    // ── Read ──────────────────────────────────────────────────

    /** Get the last entry for a register */
    @Query("""
        SELECT * FROM electronic_journal
        WHERE register_id = :registerId
        ORDER BY sequence_number DESC
        LIMIT 1
    """)
    /**
     * Returns null when the register has no entries.
     */
    suspend fun getLastEntry(registerId: String): ElectronicJournalEntry?

    /** Count entries for a register */
    @Query("SELECT COUNT(*) FROM electronic_journal WHERE register_id = :registerId")
    suspend fun countForRegister(registerId: String): Long

    /** Check if a transaction already has a journal entry */
    @Query("SELECT * FROM electronic_journal WHERE client_txn_id = :clientTxnId LIMIT 1")
    suspend fun findByClientTxnId(clientTxnId: String): ElectronicJournalEntry?

    /** Get all entries for a register ordered by sequence */
    @Query("""
        SELECT * FROM electronic_journal
        WHERE register_id = :registerId
        ORDER BY sequence_number ASC
    """)
    /**
     * Oldest first, by sequence rather than by time.
     */
    suspend fun getAllForRegister(registerId: String): List<ElectronicJournalEntry>

    /** Get unsynced entries for a register */
    @Query("""
        SELECT * FROM electronic_journal
        WHERE register_id = :registerId AND required_cloud_update = 1
        ORDER BY sequence_number ASC
    """)
    /**
     * Unsynced means required_cloud_update = 1; ascending order sends the oldest first.
     */
    suspend fun getUnsynced(registerId: String): List<ElectronicJournalEntry>

    /** Get entries in a time range */
    @Query("""
        SELECT * FROM electronic_journal
        WHERE register_id = :registerId
        AND recorded_at_epoch_ms BETWEEN :startMs AND :endMs
        ORDER BY sequence_number ASC
    """)
    /**
     * BETWEEN includes both ends; a startMs above endMs returns nothing.
     */
    suspend fun getForRegisterInRange(
        registerId: String,
        startMs: Long,
        endMs: Long
    ): List<ElectronicJournalEntry>

    /** Get entries after a given sequence number */
    @Query("""
        SELECT * FROM electronic_journal
        WHERE register_id = :registerId AND sequence_number > :afterSequence
        ORDER BY sequence_number ASC
    """)
    /**
     * The comparison is strict, so passing the last handled sequence excludes that entry.
     */
    suspend fun getAfterSequence(
        registerId: String,
        afterSequence: Long
    ): List<ElectronicJournalEntry>

    /** Get entries in a sequence range */
    @Query("""
        SELECT * FROM electronic_journal
        WHERE register_id = :registerId
        AND sequence_number BETWEEN :fromSeq AND :toSeq
        ORDER BY sequence_number ASC
    """)
    /**
     * Both ends inclusive: fromSeq 5 and toSeq 7 return 5, 6 and 7 where present.
     */
    suspend fun getSequenceRange(
        registerId: String,
        fromSeq: Long,
        toSeq: Long
    ): List<ElectronicJournalEntry>

    /** Highest sequence number for a register */
    @Query("SELECT MAX(sequence_number) FROM electronic_journal WHERE register_id = :registerId")
    suspend fun getMaxSequence(registerId: String): Long?

    /** Entry count for all registers */
    @Query("SELECT COUNT(*) FROM electronic_journal")
    suspend fun countAll(): Long
}
