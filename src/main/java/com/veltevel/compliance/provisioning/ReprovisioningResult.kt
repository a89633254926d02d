/*
 * Pairs the new register id with an optional pending export file name.
 */
package com.veltevel.compliance.provisioning

data class ReprovisioningResult(
    val newRegisterId: String,
    val pendingExportFileName: String?,
)
