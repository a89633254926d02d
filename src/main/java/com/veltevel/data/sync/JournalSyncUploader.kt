package com.veltevel.data.sync

import android.content.Context
import com.veltevel.compliance.journal.ElectronicJournalService
import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.api.postJournalBulk as postJournalBulkOutlined
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

/**
 * Uploads pending electronic journal entries to the bulk journal endpoint in batches of up to
 * [MAX_EVENTS_PER_BATCH], driven by a per-register sync watermark.
 *
 * ## How it works
 * On each run the uploader reads rows strictly above the last synced sequence and posts them in
 * batches. After a successful batch the watermark is advanced through the **highest
 * `sequence_number` in that batch**. On a failed post the watermark is unchanged and the run stops,
 * so the same range is retried on the next run.
 *
 * Thread-safe: a [uploadMutex] ensures only one upload run is active at a time.
 */
object JournalSyncUploader {

    /**
     * Maximum number of events posted in one bulk request.
     */
    private const val MAX_EVENTS_PER_BATCH = 200

    private val uploadMutex = Mutex()

    data class Result(
        val uploadedCount: Int,
        val allSucceeded: Boolean
    )

    /**
     * Upload all pending journal entries (i.e. everything above the per-register sync watermark).
     * Picks up backlog too.
     *
     * Skips when:
     *  - journal signing is disabled ([ElectronicJournalService.isEnabled] returns false)
     *  - the till is not configured (no sync token or till_id)
     *
     * On a failed post the watermark is unchanged and the next run re-tries the same range.
     */
    suspend fun uploadPending(context: Context): Result {
        // Concurrent callers wait rather than skip, and each reads the watermark only after the
        // previous run has advanced it.
        return uploadMutex.withLock {
            val ctx = context.applicationContext
            val journal = ElectronicJournalService.getInstance(ctx)

            if (!journal.isEnabled) {
                return@withLock Result(0, allSucceeded = true)
            }

            val syncTokenStore = SyncTokenStore(ctx)
            val tillIdStore = TillIdStore(ctx)
            val tillConfigStore = TillConfigStore(ctx)
            // A fallback base URL is used when none is stored, and the token is looked up for
            // whichever URL applies.
            val baseUrl = syncTokenStore.baseUrl ?: "https://sync-service.example"
            val syncToken = syncTokenStore.getTokenOrDefault(baseUrl)
            val tillId = tillIdStore.tillId

            // This returns allSucceeded=false, unlike the disabled case, so a missing token or
            // till id reads as a failure rather than as nothing to do.
            if (syncToken.isNullOrBlank() || tillId.isNullOrBlank()) {
                return@withLock Result(0, allSucceeded = false)
            }
            // Optional venue id; null when not configured or blank.
            val venueId = tillConfigStore.venueId?.trim()?.takeIf { it.isNotBlank() }

            val registerId = journal.ensureRegisterId()
            val storage = journal.secureStorage
            val client = HazeSyncApiClient(
                HazeSyncConfig(baseUrl, syncToken, tillId),
                ctx
            )

            // Make sure the signing public key is registered for this register id before the
            // first upload.
            if (!storage.isPublicKeyRegistered(registerId)) {
                val pem = journal.exportSigningPublicKeyPem()
                if (pem.isNullOrBlank()) {
                    ComponentLogger.log(
                        ctx,
                        ComponentLogger.Component.Transactions,
                        "journal/register-key skipped: no public key"
                    )
                    return@withLock Result(0, allSucceeded = false)
                }
                // A thrown exception counts as a failed registration. The key is not marked, so
                // registration is retried on the next run and no events are posted until it
                // succeeds.
                val registered = runCatching {
                    client.registerJournalKey(registerId, pem)
                }.getOrDefault(false)
                if (registered) {
                    storage.markPublicKeyRegistered(registerId)
                    ComponentLogger.log(
                        ctx,
                        ComponentLogger.Component.Transactions,
                        "journal/register-key OK register=$registerId"
                    )
                } else {
                    ComponentLogger.log(
                        ctx,
                        ComponentLogger.Component.Transactions,
                        "journal/register-key failed register=$registerId"
                    )
                    return@withLock Result(0, allSucceeded = false)
                }
            }

            val dao = AppDatabase.getInstance(ctx).electronicJournalDao()

            // One-time bulk backfill: rewind the watermark to 0 exactly once (gated by a stored
            // flag, never re-rewinds) so the first bulk sync re-sends the whole chain.
            if (!storage.journalBulkBackfillDone) {
                // The watermark is reset before the flag is set. If the run stops between the two
                // writes, the next run rewinds again, which only resends rows.
                val old = storage.lastSyncedSequence
                storage.lastSyncedSequence = 0L
                storage.journalBulkBackfillDone = true
                ComponentLogger.log(
                    ctx,
                    ComponentLogger.Component.Transactions,
                    "journal/bulk backfill: rewound watermark from $old to 0 register=$registerId"
                )
            }

            // Forward backlog from the watermark.
            val watermark = storage.lastSyncedSequence
            val rows = dao.getAfterSequence(registerId, watermark)

            if (rows.isNotEmpty()) {
                ComponentLogger.log(
                    ctx,
                    ComponentLogger.Component.Transactions,
                    "journal/bulk sending ${rows.size} event(s) register=$registerId " +
                        "seq=${rows.first().sequenceNumber}..${rows.last().sequenceNumber} " +
                        "watermark=$watermark"
                )

                var uploaded = 0
                // Rows are posted in order and the loop stops at the first failure, so the
                // watermark never skips an unsent chunk.
                for (chunk in rows.chunked(MAX_EVENTS_PER_BATCH)) {
                    val events = chunk.map { buildEvent(journal, it, registerId, tillId, venueId) }
                    // Any exception from the post becomes null and is handled like an unsuccessful
                    // response.
                    val result = runCatching {
                        client.postJournalBulkOutlined(events)
                    }.getOrNull()

                    if (result == null || !result.isSuccess) {
                        ComponentLogger.log(
                            ctx,
                            ComponentLogger.Component.Transactions,
                            "journal/bulk failed http=${result?.httpCode} " +
                                (result?.bodySnippet ?: "")
                        )
                        // Chunks already posted have advanced the watermark, so the next run
                        // resumes after them. With 450 pending rows (chunks of 200, 200, 50), a
                        // failure on the second chunk returns uploaded=200, and the next run
                        // resends the remaining 250.
                        return@withLock Result(uploaded, allSucceeded = false)
                    }

                    // Taken from the chunk's last row and persisted only after that chunk's post
                    // succeeded, so earlier chunks stay synced even if a later one fails.
                    val newWatermark = chunk.last().sequenceNumber
                    journal.markJournalSyncedThrough(newWatermark)
                    uploaded += chunk.size
                    ComponentLogger.log(
                        ctx,
                        ComponentLogger.Component.Transactions,
                        "journal/bulk OK count=${chunk.size} throughSeq=$newWatermark " +
                            "accepted=${result.acceptedCount} skipped=${result.skippedCount}"
                    )
                }
                return@withLock Result(uploaded, allSucceeded = true)
            }

            // Nothing to send. Log the watermark, highest sequence and row count so a stalled
            // upload can be diagnosed.
            val maxSeq = dao.getMaxSequence(registerId)
            val total = dao.countForRegister(registerId)
            ComponentLogger.log(
                ctx,
                ComponentLogger.Component.Transactions,
                "journal/bulk nothing to send register=$registerId watermark=$watermark " +
                    "maxSeq=$maxSeq rows=$total"
            )
            // An empty backlog counts as success.
            Result(0, allSucceeded = true)
        }
    }

    /**
     * Build one bulk-event wire record.
     */
    private fun buildEvent(
        journal: ElectronicJournalService,
        entry: com.veltevel.data.entities.ElectronicJournalEntry,
        registerId: String,
        tillId: String,
        venueId: String?
    ): org.json.JSONObject {
        val obj = org.json.JSONObject()
        obj.put("client_event_id", clientEventId(entry, registerId))
        obj.put("register_id", registerId)
        obj.put("till_id", tillId)
        // Without a venue id the key is left out of the event, not sent as null.
        if (venueId != null) {
            obj.put("venue_id", venueId)
        }
        obj.put("event_type", entry.eventType)
        obj.put("is_training", entry.isTrainingMode)
        obj.put("rsa_signature", entry.signature)
        obj.put("prev_signature", entry.prevSignature)
        obj.put("signing_string", entry.signingString)
        obj.put("sequence_number", entry.sequenceNumber)
        // Plaintext payload for the wire; omitted when null.
        journal.plaintextPayloadForSync(entry)?.let { obj.put("payload", it) }
        return obj
    }

    /**
     * The `client_event_id` stamped on every wire event. Prefers the entry's trimmed client
     * transaction id. Otherwise a deterministic name-based UUID is derived from
     * `register_id || ':' || sequence_number`, so retries of the same local row always present the
     * same `client_event_id`.
     */
    private fun clientEventId(
        entry: com.veltevel.data.entities.ElectronicJournalEntry,
        registerId: String
    ): String {
        val txn = entry.clientTxnId?.trim()
        if (!txn.isNullOrEmpty()) return txn
        // nameUUIDFromBytes gives a name-based type 3 UUID, so the same register and sequence
        // always yield the same id, for example "reg:42". The same sequence on another register
        // gives a different id.
        val raw = (registerId + ":" + entry.sequenceNumber).toByteArray(Charsets.UTF_8)
        return UUID.nameUUIDFromBytes(raw).toString()
    }

}
