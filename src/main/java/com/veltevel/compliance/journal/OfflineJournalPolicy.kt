package com.veltevel.compliance.journal

import com.veltevel.compliance.crypto.KeyProtectionTier
import java.time.Duration
import java.time.Instant

/** BYOD soft signal: unsynced-transaction count that triggers the operator warning. */
const val BYOD_SOFT_TXN_CAP: Int = 50

/** BYOD soft signal: elapsed-hours threshold that triggers the operator warning. */
const val BYOD_SOFT_HOURS_CAP: Long = 24L

/** Offline window (hours) within which [OfflineStatus.withinGuaranteedWindow] is true. */
const val MINIMUM_OFFLINE_OPERATION_HOURS: Long = 168L

/** The operator-warning threshold (hours). Advisory only. */
private const val OPERATOR_WARNING_THRESHOLD_HOURS: Long = 48L

/**
 * Per-tier posture for offline journal entries.
 *
 * Tier-to-posture mapping:
 *   STRONGBOX → no secondary encryption; NORMAL sync; no audit flag
 *   TEE       → same as STRONGBOX
 *   SOFTWARE  → secondary encryption; IMMEDIATE sync; audit flag on next export
 */
object OfflineJournalPolicy {
    /**
     * The when has no else, so adding a new tier will not compile until it is mapped here.
     */
    fun postureFor(tier: KeyProtectionTier): OfflinePosture =
        when (tier) {
            KeyProtectionTier.STRONGBOX, KeyProtectionTier.TEE ->
                OfflinePosture(
                    secondaryEncryptionRequired = false,
                    syncPriority = SyncPriority.NORMAL,
                    auditFlagRequired = false,
                )

            KeyProtectionTier.SOFTWARE ->
                OfflinePosture(
                    secondaryEncryptionRequired = true,
                    syncPriority = SyncPriority.IMMEDIATE,
                    auditFlagRequired = true,
                )
        }

    /** Returns an [OfflineStatus] snapshot for the currently-unsynced journal pool. */
    fun evaluate(
        lastSyncedAt: Instant?,
        tier: KeyProtectionTier,
        unsyncedCount: Int = 0,
        now: Instant = Instant.now(),
    ): OfflineStatus {
        val hoursSinceSync =
            if (lastSyncedAt == null) {
                // Never synced counts as the maximum elapsed time, so the warning fires, the
                // guaranteed window is closed, and SOFTWARE-tier keys get the audit flag and BYOD
                // soft cap.
                Long.MAX_VALUE
            } else {
                // toHours truncates, so 47h59m reads as 47 and stays below the 48-hour warning. A
                // lastSyncedAt later than now gives a negative count, which reads as inside the
                // window with no warning.
                Duration.between(lastSyncedAt, now).toHours()
            }

        val posture = postureFor(tier)

        // Both bounds are inclusive: exactly 48 hours warns, and exactly 168 is still inside the
        // window.
        return OfflineStatus(
            hoursSinceSync = hoursSinceSync,
            operatorWarning = hoursSinceSync >= OPERATOR_WARNING_THRESHOLD_HOURS,
            withinGuaranteedWindow = hoursSinceSync <= MINIMUM_OFFLINE_OPERATION_HOURS,
            // Audit flag fires on the next export once the elapsed window crosses the
            // operator-warning threshold, for tiers whose posture requires it.
            requiresAuditFlagOnNextExport = posture.auditFlagRequired &&
                hoursSinceSync >= OPERATOR_WARNING_THRESHOLD_HOURS,
            syncPriority = posture.syncPriority,
            // Soft signal: true when BYOD offline volume or elapsed time is high enough
            // to warrant an operator warning.
            byodSoftCapExceeded = tier == KeyProtectionTier.SOFTWARE &&
                (unsyncedCount >= BYOD_SOFT_TXN_CAP || hoursSinceSync >= BYOD_SOFT_HOURS_CAP),
        )
    }
}
