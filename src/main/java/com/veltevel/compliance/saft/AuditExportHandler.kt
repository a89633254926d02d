/*
 * Builds a SAF-T cash register XML export from the register's electronic journal and saves it to
 * shared Downloads storage. exportFullAudit checks that the journal is enabled and gets the
 * register id. It fills in missing company and location details from till configuration, then
 * hands off to exportToAppFiles. That method loads entries from the database and converts them to
 * views. It builds a Z report from today's entries, adds an offline note when the journal's status
 * asks for one, writes the XML through AuditExportStorage and records a system event in the
 * journal. Exceptions thrown inside exportToAppFiles are returned as ExportResult.Failure.
 */
package com.veltevel.compliance.saft

import android.content.Context
import android.util.Log
import com.veltevel.compliance.journal.ElectronicJournalService
import com.veltevel.compliance.receipts.ZXReportBuilder
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.prefs.TillConfigStore
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId

/**
 * Handles export of the electronic cash register journal (Kassaloven — SAF-T Cash Register).
 */
class AuditExportHandler(private val context: Context) {

    companion object {
        private const val TAG = "AuditExport"
    }

    /**
     * Export full register journal as SAF-T Cash Register (all sequences for this register).
     */
    suspend fun exportFullAudit(
        company: CompanyInfo? = null,
        location: LocationInfo? = null
    ): ExportResult {
        val journal = ElectronicJournalService.getInstance(context)
        // A disabled journal returns Failure before any register id is obtained or any database
        // read happens.
        if (!journal.isEnabled) {
            return ExportResult.Failure("Kassaloven journal not active (venue is not NOK)")
        }
        // Passing null for both sequence bounds makes exportToAppFiles read every entry for this
        // register.
        val registerId = journal.ensureRegisterId()
        return exportToAppFiles(
            registerId = registerId,
            company = company ?: defaultCompany(),
            location = location ?: defaultLocation(),
            fromSequence = null,
            toSequence = null,
            fileNamePrefix = "SAFT_CashRegister_$registerId"
        )
    }

    /**
     * Exports the register's journal as SAF-T XML, limited to a sequence range when both
     * bounds are given, together with a Z report for today's entries.
     */
    suspend fun exportToAppFiles(
        registerId: String,
        company: CompanyInfo,
        location: LocationInfo,
        fromSequence: Long?,
        toSequence: Long?,
        fileNamePrefix: String
    ): ExportResult {
        return try {
            val journal = ElectronicJournalService.getInstance(context)
            val dao = AppDatabase.getInstance(context).electronicJournalDao()
            // The range query runs only when both bounds are present; a single bound is ignored
            // and the whole register is exported.
            val entries = when {
                fromSequence != null && toSequence != null ->
                    dao.getSequenceRange(registerId, fromSequence, toSequence)
                else -> dao.getAllForRegister(registerId)
            }
            val views = journal.toViews(entries)
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            // Today's window is half-open in the device zone, from local midnight up to but not
            // including the next midnight, so an entry stamped exactly at the next midnight counts
            // as tomorrow.
            val startMs = today.atStartOfDay(zone).toInstant().toEpochMilli()
            val endMs = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            // Today's entries are filtered from the already loaded entries, so a sequence range
            // that excludes today gives the Z report an empty list.
            val dayEntries = entries.filter { it.createdAtMs in startMs until endMs }
            val dayViews = journal.toViews(dayEntries)
            val zReport = ZXReportBuilder.buildReport(
                dayViews, registerId, today, isZReport = true,
                openingFloat = BigDecimal.ZERO
            )
            val status = journal.offlineStatus()
            // The note stays null unless the offline status requires an audit flag, in which case
            // it carries the hours since the last sync.
            val offlineNote = if (status.requiresAuditFlagOnNextExport) {
                "EXTENDED_OFFLINE_SOFTWARE_TIER hoursSinceSync=${status.hoursSinceSync}"
            } else null
            val xml = SafTCashRegisterExporter.export(
                company = company,
                location = location,
                registerId = registerId,
                entries = views,
                reports = listOf(zReport),
                auditFlagNote = offlineNote
            )
            // The millisecond suffix keeps repeated exports with the same prefix apart, for
            // example SAFT_CashRegister_<id>_<millis>.xml.
            val fileName = "${fileNamePrefix}_${System.currentTimeMillis()}.xml"
            val written = AuditExportStorage.writeXml(context, fileName, xml)
            val detail = "Audit export written to ${written.displayPath} entries=${views.size}"
            // The event is appended only after the file is written, so a failed write leaves no
            // AUDIT_EXPORT record, while a failure here still returns Failure even though the file
            // exists.
            journal.appendSystemEvent("AUDIT_EXPORT", detail)
            ExportResult.Success(
                displayPath = written.displayPath,
                written = written,
                detail = "Saved to ${written.displayPath} (${views.size} transactions)",
                entryCount = views.size
            )
        } catch (e: Exception) {
            Log.e(TAG, "export failed", e)
            // An exception without a message falls back to the generic reason text.
            ExportResult.Failure(e.message ?: "export failed")
        }
    }

    /**
     * The organisation number falls back from business id to venue id to UNKNOWN, and the name
     * from till name to location name to a fixed default.
     */
    private fun defaultCompany(): CompanyInfo {
        val store = TillConfigStore(context)
        return CompanyInfo(
            orgNumber = store.businessId ?: store.venueId ?: "UNKNOWN",
            name = store.tillName ?: store.locationName ?: "Kestrel Venue"
        )
    }

    /**
     * Prefers the location name over the till name, the reverse order of defaultCompany.
     */
    private fun defaultLocation(): LocationInfo {
        val store = TillConfigStore(context)
        return LocationInfo(
            name = store.locationName ?: store.tillName ?: "Location"
        )
    }

    /**
     * Callers branch on these two cases; Success carries the user-facing detail and the
     * transaction count, Failure only a reason string.
     */
    sealed class ExportResult {
        data class Success(
            val displayPath: String,
            val written: AuditExportStorage.Written,
            val detail: String,
            val entryCount: Int
        ) : ExportResult()

        data class Failure(val reason: String) : ExportResult()
    }
}
