/*
 * Shows the device's component log files in a list and lets the user open one, delete one, delete
 * all, or delete those older than seven days. Every list change goes through refreshList. It first
 * asks ComponentLogger to list today's file for a fixed set of components plus the configured
 * payment trace component, then reloads the adapter from ComponentLogger.listLogFiles. A tap opens
 * LogViewerActivity with the file path and a title. Long presses and the two delete buttons open
 * confirmation dialogs, and each confirmed deletion ends with a toast and a refresh; the
 * single-file case refreshes only when the deletion succeeds.
 */
package com.veltevel

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TillToast
import com.veltevel.databinding.ActivityLogsBinding

/**
 * Viewer for component log files. List all log files, open to view. Delete all / Delete old (7+ days).
 * Long-press a log file in the list to delete it.
 */
class LogsActivity : AppCompatActivity() {

    /**
     * Both are lateinit and set in onCreate, and refreshList reads adapter, so no refresh may run
     * before the adapter is created.
     */
    private lateinit var binding: ActivityLogsBinding
    private lateinit var adapter: LogFileAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        binding.btnDeleteAll.setOnClickListener { confirmDeleteAllLogs() }
        binding.btnDeleteOld.setOnClickListener { confirmDeleteOldLogs() }

        // The adapter starts empty and refreshList fills it; reading the unset lateinit field
        // before this point would throw.
        adapter = LogFileAdapter(
            items = emptyList(),
            onItemClick = { openLogViewer(it) },
            onItemLongClick = { confirmDeleteLogFile(it) },
        )
        binding.logsList.layoutManager = LinearLayoutManager(this)
        binding.logsList.adapter = adapter
        // On first launch the list is loaded here and again in onResume, which follows onCreate,
        // so the second load only repeats the same work.
        refreshList()
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume picks up files that were written or deleted while another
        // screen, such as the log viewer, was in front.
        refreshList()
    }

    private fun refreshList() {
        // Ensure today's files appear even before first log write from that component
        com.veltevel.data.log.ComponentLogger.ensureTodayLogListed(this, ComponentLogger.Component.CastlePay)
        com.veltevel.data.log.ComponentLogger.ensureTodayLogListed(this, ComponentLogger.Component.TillRelay)
        com.veltevel.data.log.ComponentLogger.ensureTodayLogListed(this, ComponentLogger.Component.CloudPrint)
        com.veltevel.data.log.ComponentLogger.ensureTodayLogListed(this, ComponentLogger.Component.PrinterLog)
        // Only the configured payment trace component is listed here
        com.veltevel.data.log.ComponentLogger.ensureTodayLogListed(
            this,
            com.veltevel.data.prefs.TillConfigStore(this).paymentTraceLogComponent(),
        )
        com.veltevel.data.log.ComponentLogger.ensureTodayLogListed(this, ComponentLogger.Component.Toast)
        com.veltevel.data.log.ComponentLogger.ensureTodayLogListed(this, ComponentLogger.Component.PayLink)
        com.veltevel.data.log.ComponentLogger.ensureTodayLogListed(this, ComponentLogger.Component.HeldSale)
        com.veltevel.data.log.ComponentLogger.ensureTodayLogListed(this, ComponentLogger.Component.PrefixScan)

        // Only this returned list decides what is shown, in the order given; an empty result shows
        // emptyText instead of rows.
        val items = ComponentLogger.listLogFiles(this)
        adapter.updateItems(items)
        binding.emptyText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun confirmDeleteAllLogs() {
        AlertDialog.Builder(this)
            .setTitle("Delete all logs")
            .setMessage("Remove every component log file on this device (all dates)? This cannot be undone.")
            .setPositiveButton("Delete all") { _, _ -> deleteAllLogs() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun deleteAllLogs() {
        // Returns how many files were removed, and that count goes into the toast; for example, 3
        // gives "Deleted 3 log file(s)".
        val deleted = ComponentLogger.deleteAllLogFiles(this)
        refreshList()
        TillToast.show(this, "Deleted $deleted log file(s)", Toast.LENGTH_SHORT)
    }

    private fun confirmDeleteOldLogs() {
        AlertDialog.Builder(this)
            .setTitle("Delete old logs")
            .setMessage("Delete all log files older than 7 days?")
            .setPositiveButton("Delete") { _, _ -> deleteOldLogs() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun deleteOldLogs() {
        // 7 is the age limit in days; the dialog text in confirmDeleteOldLogs states the same
        // number and must be changed along with it.
        val deleted = ComponentLogger.deleteLogsOlderThanDays(this, 7)
        refreshList()
        TillToast.show(this, "Deleted $deleted log file(s)", Toast.LENGTH_SHORT)
    }

    /**
     * The dialog names the long-pressed file by its component directory name and date before
     * anything is removed.
     */
    private fun confirmDeleteLogFile(info: ComponentLogger.LogFileInfo) {
        AlertDialog.Builder(this)
            .setTitle("Delete log file?")
            .setMessage("${info.component.dirName} — ${info.dateStr}\nRemove this file from the device?")
            .setPositiveButton("Delete") { _, _ ->
                if (ComponentLogger.tryDeleteComponentLogFile(this, info.file)) {
                    TillToast.show(this, "Deleted", Toast.LENGTH_SHORT)
                    refreshList()
                } else {
                    // On failure the list is not refreshed, since nothing on disk changed.
                    TillToast.show(this, "Could not delete file", Toast.LENGTH_SHORT)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * LogViewerActivity receives the absolute path under "file_path" and a "component - date"
     * heading under "title"; these keys must match the ones that activity reads.
     */
    private fun openLogViewer(info: ComponentLogger.LogFileInfo) {
        val intent = Intent(this, LogViewerActivity::class.java).apply {
            putExtra("file_path", info.file.absolutePath)
            putExtra("title",
                "${info.component.dirName} - ${info.dateStr}")
        }
        startActivity(intent)
    }

    /**
     * Holds the current snapshot of log file entries and forwards taps and long presses to the
     * activity through the two callbacks.
     */
    private class LogFileAdapter(
        private var items: List<ComponentLogger.LogFileInfo>,
        private val onItemClick: (ComponentLogger.LogFileInfo) -> Unit,
        private val onItemLongClick: (ComponentLogger.LogFileInfo) -> Unit,
    ) : RecyclerView.Adapter<LogFileAdapter.ViewHolder>() {

        fun updateItems(newItems: List<ComponentLogger.LogFileInfo>) {
            items = newItems
            // The whole list is replaced and every row is rebound, because no per-item differences
            // are computed.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_log_file, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.componentText.text = item.component.dirName
            holder.dateText.text = item.dateStr
            // Listeners are set again on each bind so that a recycled row calls back with the item
            // it now shows, not the one bound before.
            holder.itemView.setOnClickListener { onItemClick(item) }
            holder.itemView.setOnLongClickListener {
                onItemLongClick(item)
                // Returning true consumes the long press, so it is not also treated as a click
                // that would open the viewer.
                true
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Looks up the two text views once per created row, so binding does not repeat the
         * lookups.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val componentText: TextView = view.findViewById(R.id.logComponent)
            val dateText: TextView = view.findViewById(R.id.logDate)
        }
    }
}
