/*
 * Returns the journal's signing public key as PEM, or null when export throws.
 */
package com.veltevel

import com.veltevel.compliance.journal.ElectronicJournalService

internal fun MainActivity.exportRsaPublicKeyPem(): String? =
    runCatching { ElectronicJournalService.getInstance(this).exportSigningPublicKeyPem() }.getOrNull()
