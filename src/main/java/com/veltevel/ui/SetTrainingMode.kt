/*
 * Records a training-mode toggle as a journal system event; runCatching discards any failure from
 * the append.
 */
package com.veltevel.ui

import com.veltevel.compliance.journal.ElectronicJournalService

// --- Training mode journal event ---

internal suspend fun setTrainingMode(journal: ElectronicJournalService, enabled: Boolean) {
    kotlin.runCatching {
        journal.appendSystemEvent("TRAINING_TOGGLE", "Training mode set to $enabled")
    }
}
