package com.veltevel.compliance.redress

import android.content.Context
import android.util.Log
import com.veltevel.compliance.ComplianceGate
import com.veltevel.compliance.journal.ElectronicJournalService
import com.veltevel.data.db.AppDatabase

/**
 * Startup redress validations for Norway venues:
 *
 * - If the local journal is empty but secure storage shows a prior chain, log a DATABASE_RESET event
 *   and allow continuation with a new sequence.
 * - If the local high-water sequence trails the last acknowledged cloud watermark, block sales
 *   until the journal catches up.
 * - If the local sequence has a hole, log a CHAIN_GAP event.
 */
object ChainRedressValidator {

    private const val TAG = "ChainRedress"

    sealed class RedressResult {
        data object Ok : RedressResult()
        data class ResetLogged(val sequence: Long) : RedressResult()
        data class SalesBlocked(val reason: String) : RedressResult()
        data class GapLogged(val sequence: Long) : RedressResult()
    }

    suspend fun validateOnBoot(context: Context): RedressResult {
        if (!ComplianceGate.isNorwayVenue(context)) return RedressResult.Ok
        val ej = ElectronicJournalService.getInstance(context)
        ej.provisionIfNeeded()
        val secure = ej.secureStorage
        val registerId = ej.ensureRegisterId()
        val dao = AppDatabase.getInstance(context).electronicJournalDao()

        val localCount = dao.countForRegister(registerId)
        // Runs before the behind-cloud check: after a wipe localMax is 0, so any stored cloud
        // watermark would otherwise block sales instead of logging the reset.
        if (localCount == 0L && secure.hadJournal) {
            Log.w(TAG, "Empty journal but hadJournal=true — logging DATABASE_RESET")
            // Also drops any earlier behind-cloud block.
            secure.salesBlockedReason = null
            // The key is new on every run, so each boot that sees an empty journal appends another
            // reset event.
            val idem = "RESET-${System.currentTimeMillis()}"
            val entry = ej.appendSystemEvent(
                "DATABASE_RESET",
                "Fresh wipe detected: local electronic journal was empty but device previously had a signed chain. " +
                    "New sequence started (no fabricated previous signature).",
                receiptNo = idem,
            )
            return RedressResult.ResetLogged(entry?.sequenceNumber ?: 1L)
        }

        val localMax = dao.getMaxSequence(registerId) ?: 0L
        val cloudSeq = secure.cloudLastSequence

        // A stored sequence alone never blocks; a non-blank cloud signature is also required.
        if (cloudSeq > localMax && !secure.cloudLastSignature.isNullOrBlank()) {
            val reason = "Local journal behind cloud (localSeq=$localMax cloudSeq=$cloudSeq). " +
                "Sales blocked until journal catch-up."
            secure.salesBlockedReason = reason
            Log.w(TAG, reason)
            return RedressResult.SalesBlocked(reason)
        }

        // Contiguous sequence check (no holes)
        val all = dao.getAllForRegister(registerId)
        var expected = 1L
        // Assumes entries arrive in ascending order and numbering starts at 1, e.g. 1,2,4 logs a
        // gap with expected 3, found 4.
        for (e in all) {
            if (e.sequenceNumber != expected) {
                val msg = "Unrecoverable sequence gap: expected $expected found ${e.sequenceNumber}. Chain continuity broken."
                val idem = "GAP-${System.currentTimeMillis()}"
                val logged = ej.appendSystemEvent(
                    "CHAIN_GAP",
                    msg,
                    receiptNo = idem,
                )
                return RedressResult.GapLogged(logged?.sequenceNumber ?: e.sequenceNumber)
            }
            expected++
        }

        // Clear the behind-cloud block once the local journal has caught up
        if (secure.salesBlockedReason?.contains("behind cloud") == true && cloudSeq <= localMax) {
            secure.salesBlockedReason = null
        }
        return RedressResult.Ok
    }

    /** Advances the cloud integrity watermark. */
    fun updateCloudWatermark(context: Context, lastSequence: Long?, lastSignature: String?) {
        if (!ComplianceGate.isNorwayVenue(context)) return
        // A null argument leaves its stored value unchanged.
        if (lastSequence == null && lastSignature == null) return
        val secure = ElectronicJournalService.getInstance(context).secureStorage
        lastSequence?.let { secure.cloudLastSequence = it }
        lastSignature?.let { secure.cloudLastSignature = it }
    }

    fun clearSalesBlock(context: Context) {
        ElectronicJournalService.getInstance(context).secureStorage.salesBlockedReason = null
    }
}
