/*
 * Shows the kitchen print jobs stored in the local database as a scrolling list and reloads them
 * when the screen is created and every time it resumes. The retry button resets failed rows to
 * pending, enqueues the kitchen print worker and then reloads the list. The diagnose button maps
 * each listed job's station to a printer host and port and hands the unique targets to a diagnosis
 * dialog. The nested adapter holds the last loaded job list, and the diagnose action reads from
 * it, so diagnostics cover only jobs currently shown.
 */
package com.veltevel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.PendingKitchenPrint
import com.veltevel.data.log.TillToast
import com.veltevel.data.network.NetworkDiagnostics
import com.veltevel.data.prefs.PrinterOverrideStore
import com.veltevel.data.prefs.PrintersCacheStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.sync.KitchenPrintWorker
import com.veltevel.databinding.ActivityPrintListBinding
import com.veltevel.print.DispensePrinterResolver
import com.veltevel.ui.NetworkDiagnosisDialog
import com.veltevel.ui.VenueBranding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class PrintListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPrintListBinding
    private lateinit var adapter: PrintJobAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrintListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnRetryFailed.setOnClickListener { retryFailed() }
        binding.btnDiagnose.setOnClickListener { showNetworkDiagnostics() }

        adapter = PrintJobAdapter(emptyList())
        binding.printList.layoutManager = LinearLayoutManager(this)
        binding.printList.adapter = adapter

        loadJobs()
    }

    override fun onResume() {
        super.onResume()
        VenueBranding.applyActivity(this)
        loadJobs()
    }

    /**
     * The query runs on the IO dispatcher, and the adapter and empty-state updates run back on the
     * main thread. Because the coroutine is tied to lifecycleScope, it is cancelled if the
     * activity is destroyed mid-load.
     */
    private fun loadJobs() {
        lifecycleScope.launch {
            val jobs = withContext(Dispatchers.IO) {
                AppDatabase.getInstance(this@PrintListActivity).pendingKitchenPrintDao().getAllForList()
            }
            adapter.updateItems(jobs)
            binding.emptyText.visibility = if (jobs.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun showNetworkDiagnostics() {
        val config = TillConfigStore(this)
        val venueId = config.venueId
        val resolver = DispensePrinterResolver(
            config,
            PrintersCacheStore(this),
            PrinterOverrideStore(this)
        )
        // Jobs whose station resolves to no address are dropped. Duplicate host and port pairs are
        // then collapsed and keep the first job's station id, so two stations that resolve to the
        // same printer produce one target.
        val targets = adapter.getItems()
            .mapNotNull { job ->
                resolver.resolve(job.printerStationId, venueId)?.let { address ->
                    NetworkDiagnostics.PrinterTarget(
                        job.printerStationId,
                        address.host,
                        address.port
                    )
                }
            }
            .distinctBy { "${it.host}:${it.port}" }

        NetworkDiagnosisDialog.show(this, this, targets, true)
    }

    private fun retryFailed() {
        lifecycleScope.launch {
            // The reset finishes before the worker is enqueued, so the worker can find the former
            // failures as pending rows. The reload after it shows them as pending.
            withContext(Dispatchers.IO) {
                val dao = AppDatabase.getInstance(this@PrintListActivity).pendingKitchenPrintDao()
                dao.resetFailedToPending()
            }
            KitchenPrintWorker.enqueue(this@PrintListActivity)
            loadJobs()
            TillToast.show(this@PrintListActivity, "Retrying failed jobs", Toast.LENGTH_SHORT)
        }
    }

    private class PrintJobAdapter(private var items: List<PendingKitchenPrint>) :
        RecyclerView.Adapter<PrintJobAdapter.ViewHolder>() {

        /**
         * SimpleDateFormat is not thread-safe, and here it is only used from onBindViewHolder on
         * the main thread. Locale.US keeps the digits in ASCII form.
         */
        private val timeFormat = SimpleDateFormat("HH:mm dd/MM", Locale.US)

        fun updateItems(newItems: List<PendingKitchenPrint>) {
            items = newItems
            // Every row is rebound without diffing, because the whole list is replaced on each
            // load.
            notifyDataSetChanged()
        }

        fun getItems(): List<PendingKitchenPrint> = items

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_print_job, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.stationText.text = "Station: ${item.printerStationId}"
            // The integer status codes map to labels, and any other value shows as Unknown.
            holder.statusText.text = when (item.status) {
                0 -> "Pending"
                1 -> "Sent"
                2 -> "Failed"
                else -> "Unknown"
            }
            holder.detailsText.text = formatLines(item.linesJson)
            holder.timeText.text = buildString {
                append("Created: ${timeFormat.format(Date(item.createdAt))}")
                // The sent time is added only when sentAt is set, so unsent jobs show just their
                // creation time.
                item.sentAt?.let { append(" | Sent: ${timeFormat.format(Date(it))}") }
            }
            VenueBranding.stylePrintJobItem(holder.itemView, item.status)
        }

        override fun getItemCount(): Int = items.size

        /**
         * The input is parsed as a JSON array of line objects, and malformed JSON yields an empty
         * string. For example, [{"productName":"Soup","quantity":2},{"productName":"Bread"}]
         * becomes "Soup x2, Bread x1", because a missing quantity defaults to 1. A non-object
         * entry adds an empty segment. The joined text is cut to 80 characters, and an ellipsis is
         * appended when the cut result is 80 long.
         */
        private fun formatLines(linesJson: String): String {
            return try {
                val arr = JSONArray(linesJson)
                (0 until arr.length()).joinToString(", ") { idx ->
                    val o = arr.optJSONObject(idx) ?: return@joinToString ""
                    val name = o.optString("productName", "")
                    val qty = o.optInt("quantity", 1)
                    "$name x$qty"
                }.take(80).let { if (it.length >= 80) "$it..." else it }
            } catch (_: Exception) {
                ""
            }
        }

        /**
         * The four text views are looked up once per inflated row and reused across rebinds.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val stationText: TextView = view.findViewById(R.id.printJobStation)
            val statusText: TextView = view.findViewById(R.id.printJobStatus)
            val detailsText: TextView = view.findViewById(R.id.printJobDetails)
            val timeText: TextView = view.findViewById(R.id.printJobTime)
        }
    }
}
