package com.veltevel

import com.veltevel.compliance.saft.AuditExportHandler

/**
 * Runs the full audit export for [activity] with the handler's default arguments.
 */
suspend fun exportSaftResult(activity: MainActivity): AuditExportHandler.ExportResult {
    // A new handler is built on every call, so nothing carries over between exports.
    val handler = AuditExportHandler(activity)
    return handler.exportFullAudit()
}
