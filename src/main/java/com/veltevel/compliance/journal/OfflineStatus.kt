package com.veltevel.compliance.journal

/**
 * Snapshot of the current offline posture for a given set of unsynced journal entries.
 */
data class OfflineStatus(
    /** Hours since last successful sync; [Long.MAX_VALUE] if never synced. */
    val hoursSinceSync: Long,
    /** Advisory: `hoursSinceSync >= 48`. */
    val operatorWarning: Boolean,
    /** `hoursSinceSync <= 168`. */
    val withinGuaranteedWindow: Boolean,
    /** Next export entries must carry the advisory audit flag. */
    val requiresAuditFlagOnNextExport: Boolean,
    val syncPriority: SyncPriority,
    /**
     * BYOD soft signal: true when the unsynced journal count ≥ [BYOD_SOFT_TXN_CAP]
     * or [hoursSinceSync] ≥ [BYOD_SOFT_HOURS_CAP].
     *
     * HSM tiers always return false.
     */
    val byodSoftCapExceeded: Boolean,
)
