/*
 * Writes an XML string as a UTF-8 file in a fixed subfolder of public Downloads, choosing the API
 * by Android version. writeXml sends Android 10 (Q) and later through MediaStore and earlier
 * versions through direct file access. Both paths return a Written with the same display path, and
 * they report failure by throwing IOException to the caller.
 */
package com.veltevel.compliance.saft

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException

/**
 * Writes audit XML into a subfolder of the public Downloads directory.
 *
 * Android 10+: MediaStore Downloads/<subdir>/.
 * Android 9 and below: Environment.getExternalStoragePublicDirectory(DOWNLOADS)/<subdir>/
 */
object AuditExportStorage {

    private const val SUBDIR = "Kestrel"

    /**
     * Only the legacy path sets file and only the MediaStore path sets contentUri; displayPath is
     * a readable label, not an openable path.
     */
    data class Written(
        val displayPath: String,
        val file: File?,
        val contentUri: Uri?
    )

    fun writeXml(context: Context, fileName: String, xml: String): Written {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            writeViaMediaStore(context, fileName, xml)
        } else {
            writeLegacyDownloads(fileName, xml)
        }
    }

    private fun writeViaMediaStore(context: Context, fileName: String, xml: String): Written {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/xml")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$SUBDIR")
        }
        // insert returns null when the Downloads row cannot be created, which is turned into an
        // IOException.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Could not create file in Downloads/$SUBDIR")
        // A null stream from the resolver also throws, so a returned Written always means the
        // bytes were written.
        resolver.openOutputStream(uri)?.use { out ->
            out.write(xml.toByteArray(Charsets.UTF_8))
        } ?: throw IOException("Could not write audit file to Downloads")
        return Written(
            displayPath = "Downloads/$SUBDIR/$fileName",
            file = null,
            contentUri = uri
        )
    }

    @Suppress("DEPRECATION")
    private fun writeLegacyDownloads(fileName: String, xml: String): Written {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), SUBDIR)
        // mkdirs is attempted only when the folder is missing, and an existing folder is reused.
        if (!dir.exists() && !dir.mkdirs()) {
            throw IOException("Could not create Downloads/$SUBDIR folder")
        }
        val file = File(dir, fileName)
        // writeText replaces any existing file with the same name.
        file.writeText(xml, Charsets.UTF_8)
        return Written(
            displayPath = "Downloads/$SUBDIR/$fileName",
            file = file,
            contentUri = null
        )
    }
}
