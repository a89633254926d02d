/*
 * Shares a written SAF-T export through the system chooser as an XML attachment and grants the
 * receiving app read access to its URI. shareFile wraps a plain file in the same Written shape, so
 * both entry points build the intent in one place.
 */
package com.veltevel.compliance.saft

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import com.veltevel.R

import java.io.File

object SaftExportShare {

    fun shareExport(context: Context, written: AuditExportStorage.Written) {
        // A ready content URI is preferred. Otherwise the file is exposed through the app's
        // FileProvider authority, and with neither the call returns without sharing.
        val uri = written.contentUri ?: written.file?.let { file ->
            FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file
            )
        } ?: return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/xml"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The subject is the last path segment: "exports/a.xml" gives "a.xml".
            putExtra(Intent.EXTRA_SUBJECT, written.displayPath.substringAfterLast('/'))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(intent, context.getString(R.string.manager_saft_share))
        )
    }

    fun shareFile(context: Context, file: File) {
        shareExport(context, AuditExportStorage.Written(file.name, file, contentUri = null))
    }
}
