package com.veltevel.compliance.provisioning

import android.content.Context
import com.veltevel.compliance.journal.ElectronicJournalService
import com.veltevel.compliance.journal.SequenceRange
import com.veltevel.compliance.saft.AuditExportHandler
import com.veltevel.compliance.saft.CompanyInfo
import com.veltevel.compliance.saft.LocationInfo
import com.veltevel.data.db.AppDatabase

/**
 * Re-provisions the device: exports any unsynced journal records of the current chain,
 * then starts a new chain under a fresh registerId and records the handoff.
 */
object ReprovisioningHandler {

    suspend fun handleReprovisioning(
        context: Context,
        company: CompanyInfo,
        location: LocationInfo,
    ): ReprovisioningResult {
        val service = ElectronicJournalService.getInstance(context)
        val storage = service.secureStorage
        // The old id is read before it is overwritten below, and it is used for the export and for
        // both events.
        val oldRegisterId = service.ensureRegisterId()

        // 1. Export any unsynced records of the old chain.
        val dao = AppDatabase.getInstance(context).electronicJournalDao()
        // Everything after the last synced sequence is unsynced. For example, lastSynced 40 with
        // records up to 57 gives 41..57.
        val unsynced = dao.getAfterSequence(oldRegisterId, storage.lastSyncedSequence)
        val exportPath: String? = if (unsynced.isEmpty()) {
            // This event goes into the old chain because registerId has not been changed yet.
            service.appendSystemEvent("REPROVISION", "Device re-provisioned. Previous registerID=$oldRegisterId. No unsynced records.")
            null
        } else {
            // The range takes the first and last elements, so it depends on the records arriving
            // in ascending sequence order.
            val range = SequenceRange(unsynced.first().sequenceNumber, unsynced.last().sequenceNumber)
            val handler = AuditExportHandler(context)
            val exportRes = handler.exportToAppFiles(
                registerId = oldRegisterId,
                company = company,
                location = location,
                fromSequence = range.from,
                toSequence = range.to,
                fileNamePrefix = "preprovision_$oldRegisterId"
            )
            // A non-Success export gives a null path. Reprovisioning still continues, and the hint
            // is stored as null.
            val path = (exportRes as? AuditExportHandler.ExportResult.Success)?.displayPath
            service.appendSystemEvent("REPROVISION", "Device re-provisioned. Previous registerID=$oldRegisterId. Unsynced records exported to ${path ?: "(export failed)"}.")
            path
        }

        // 2. Reset local state for a new chain.
        val newRegisterId = java.util.UUID.randomUUID().toString()
        // This state is reset before provisionIfNeeded so that provisioning targets the new
        // registerId with an empty chain.
        storage.registerId = newRegisterId
        storage.hadJournal = false              // new chain has no entries yet
        storage.lastSyncedSequence = 0L
        storage.predecessorExportHint = exportPath
        storage.salesBlockedReason = null
        // Provision the new chain.
        service.provisionIfNeeded()

        // 3. Record the handoff in the new chain's event log for auditor traceability.
        service.appendSystemEvent(
            "ADMIN",
            "New chain started. Predecessor export=${exportPath ?: "none"} oldRegisterId=$oldRegisterId"
        )

        return ReprovisioningResult(newRegisterId = newRegisterId, pendingExportFileName = exportPath)
    }
}
