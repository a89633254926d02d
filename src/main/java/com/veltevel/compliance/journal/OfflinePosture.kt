package com.veltevel.compliance.journal

/**
 * Per-tier offline posture block.
 */
data class OfflinePosture(
    /** Whether a secondary encryption stage is required. */
    val secondaryEncryptionRequired: Boolean,
    val syncPriority: SyncPriority,
    /** Whether the next export must carry the advisory audit flag. */
    val auditFlagRequired: Boolean,
)
