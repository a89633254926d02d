/*
 * Shows one log file whose path and title arrive as intent extras, and lets the user share its
 * text or delete the file. onCreate reads the file once through ComponentLogger and puts the text
 * in the view. Sharing sends that displayed text without reading the file again. Deletion asks for
 * confirmation first and closes the screen when it succeeds. currentLogFile, set only in onCreate,
 * decides whether the share and delete buttons are enabled.
 */
package com.veltevel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TillToast
import com.veltevel.databinding.ActivityLogViewerBinding
import java.io.File

class LogViewerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLogViewerBinding
    /**
     * Stays null when no path extra was passed, which leaves both action buttons disabled.
     */
    private var currentLogFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }

        val filePath = intent.getStringExtra(EXTRA_FILE_PATH)
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Log"
        binding.titleText.text = title

        if (filePath != null) {
            val file = java.io.File(filePath)
            currentLogFile = file
            val content = ComponentLogger.readLogFile(file)
            // A null result from readLogFile shows a placeholder message in place of the file
            // content.
            binding.logContent.text = content ?: "(Could not read log file)"
        } else {
            binding.logContent.text = "(No file specified)"
        }

        binding.btnDeleteLog.setOnClickListener { confirmDeleteCurrentLog() }
        binding.btnDeleteLog.isEnabled = currentLogFile != null

        binding.btnShareLog.setOnClickListener { shareCurrentLog(title) }
        binding.btnShareLog.isEnabled = currentLogFile != null
    }

    private fun shareCurrentLog(title: String) {
        // Uses the text in the view, so if reading failed this is the placeholder message, which
        // is not blank and passes the check below.
        val body = binding.logContent.text?.toString().orEmpty()
        if (body.isBlank()) {
            TillToast.show(this as Context, "Log is empty", Toast.LENGTH_SHORT)
            return
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, body)
        }
        startActivity(Intent.createChooser(send, "Share log"))
    }

    private fun confirmDeleteCurrentLog() {
        // Returns without showing a dialog when no file was set.
        val file = currentLogFile ?: return
        AlertDialog.Builder(this)
            .setTitle("Delete this log file?")
            .setMessage("The file will be removed from this device. This cannot be undone.")
            .setPositiveButton("Delete") { _, _ ->
                val context: Context = this
                // Only a true result closes the activity. On false the viewer stays open with the
                // old content still shown.
                if (ComponentLogger.tryDeleteComponentLogFile(context, file)) {
                    TillToast.show(context, "Log file deleted", Toast.LENGTH_SHORT)
                    finish()
                } else {
                    TillToast.show(context, "Could not delete this file", Toast.LENGTH_SHORT)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    companion object {
        /**
         * Keys the caller puts on the launching intent. A missing title falls back to "Log".
         */
        const val EXTRA_FILE_PATH = "file_path"
        const val EXTRA_TITLE = "title"
    }
}
