/*
 * Lists every station in the till's printer routing, shows which printer each one currently uses,
 * and lets the user override that printer. loadStations reads the routing, the station names, the
 * venue's cached printers and the saved overrides, then builds one StationItem per station and
 * binds the list to a new StationAdapter. Tapping a row opens a picker. Each choice in the picker
 * writes to the override store and calls loadStations again, so the list is rebuilt from the
 * stores instead of being patched. Custom addresses pass through normalizePrinterAddress before
 * they are saved.
 */
package com.veltevel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltevel.data.log.TillToast
import com.veltevel.data.prefs.PrintersCacheStore
import com.veltevel.data.prefs.PrinterOverrideStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.databinding.ActivityPrinterEditBinding
import java.net.URI

/**
 * Allow manual printer editing per station. Override replaces printer for that station.
 */
class PrinterEditActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPrinterEditBinding
    private lateinit var tillConfigStore: TillConfigStore
    private lateinit var printersCacheStore: PrintersCacheStore
    private lateinit var overrideStore: PrinterOverrideStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrinterEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The stores are created here, before the first loadStations call, because every load
        // reads from them.
        tillConfigStore = TillConfigStore(this)
        printersCacheStore = PrintersCacheStore(this)
        overrideStore = PrinterOverrideStore(this)

        binding.btnBack.setOnClickListener { finish() }
        loadStations()
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate's own load as well, so on first start the list is built twice.
        loadStations()
    }

    private fun loadStations() {
        val venueId = tillConfigStore.venueId
        val routing = tillConfigStore.printerRouting
        val stationNames = tillConfigStore.printerStationNames
        // With no venue id the printer cache is not consulted, so rows show raw printer ids
        // instead of names.
        val cachedPrinters = if (!venueId.isNullOrBlank()) printersCacheStore.getCachedPrinters(venueId) else emptyList()
        val overrides = overrideStore.getAllOverrides()

        val items = routing.map { (stationId, defaultPrinterId) ->
            val overrideId = overrides[stationId]
            // The order of precedence is: a custom override address first, then an override id
            // resolved to a cached printer name, then the default printer's cached name. An id
            // with no cached match is shown as it is. A custom USB address is formatted for
            // display, and any other custom address shows as "Custom: <address>".
            val currentDisplay = when {
                overrideId != null && overrideStore.isCustomAddress(overrideId) ->
                    if (PrintersCacheStore.isUsbAddress(overrideId)) PrintersCacheStore.formatAddressForDisplay(overrideId) else "Custom: $overrideId"
                overrideId != null -> cachedPrinters.find { it.id == overrideId }?.name ?: overrideId
                else -> cachedPrinters.find { it.id == defaultPrinterId }?.name ?: defaultPrinterId
            }
            val stationDisplayName = stationNames[stationId] ?: stationId
            StationItem(stationId, stationDisplayName, defaultPrinterId, currentDisplay, overrideId != null)
        }

        // The picker receives the cached printers and venue id captured during this load, not a
        // fresh read.
        val adapter = StationAdapter(items) { station ->
            showPrinterPicker(station, cachedPrinters, venueId)
        }
        binding.printerList.layoutManager = LinearLayoutManager(this)
        binding.printerList.adapter = adapter
        binding.emptyText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showPrinterPicker(
        station: StationItem,
        cachedPrinters: List<PrintersCacheStore.PrinterInfo>,
        venueId: String?
    ) {
        // Each option pairs a label with a tag, and the tag alone decides the action. The dialog's
        // `which` index maps straight back to this list, so labels and tags must stay in the same
        // order.
        val options = mutableListOf<Pair<String, String>>()
        options.add("Default (from config)" to "default")
        cachedPrinters.forEach { p ->
            options.add((p.name + " (" + PrintersCacheStore.formatAddressForDisplay(p.address, p.port) + ")") to ("printer:" + p.id))
        }
        options.add("Custom IP:port" to "custom")
        options.add("USB printer" to "usb")

        val labels = options.map { it.first }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Printer for ${station.stationDisplayName}")
            .setItems(labels) { _, which ->
                val (_, value) = options[which]
                when {
                    // Nothing is saved here; the override is written only if the custom dialog's
                    // Set button accepts the input.
                    value == "custom" -> showCustomIpDialog(station.stationId)
                    value == "default" -> {
                        // Passing null is how this screen returns a station to its routed default
                        // printer.
                        overrideStore.setOverride(station.stationId, null)
                        TillToast.show(this@PrinterEditActivity, "Using default printer", Toast.LENGTH_SHORT)
                        loadStations()
                    }
                    value == "usb" -> {
                        overrideStore.setOverride(station.stationId, "usb")
                        TillToast.show(this@PrinterEditActivity, "Override set to USB printer", Toast.LENGTH_SHORT)
                        loadStations()
                    }
                    else -> {
                        // Removes the "printer:" prefix added when the options were built, leaving
                        // the printer id.
                        val printerId = value.removePrefix("printer:")
                        overrideStore.setOverride(station.stationId, printerId)
                        TillToast.show(this@PrinterEditActivity, "Override set", Toast.LENGTH_SHORT)
                        loadStations()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showCustomIpDialog(stationId: String) {
        val editText = EditText(this).apply {
            hint = "192.168.1.100:9100, usb, or usb:04B8:0202"
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(this)
            .setTitle("Custom printer address")
            .setMessage("Enter host:port, URL, or usb (e.g. 192.168.1.100:9100, usb, usb:04B8:0202)")
            .setView(editText)
            .setPositiveButton("Set") { _, _ ->
                val raw = editText.text.toString().trim()
                // Blank input closes the dialog silently and leaves the existing override
                // unchanged.
                if (raw.isBlank()) return@setPositiveButton
                val normalized = normalizePrinterAddress(raw)
                // The dialog has already closed at this point, so an invalid entry shows a toast
                // and the typed text is lost.
                if (normalized == null) {
                    TillToast.show(this, "Invalid printer address", Toast.LENGTH_SHORT)
                    return@setPositiveButton
                }
                overrideStore.setOverride(stationId, normalized)
                TillToast.show(this, "Override set", Toast.LENGTH_SHORT)
                loadStations()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Returns a USB locator or host:port (port 9100 when none is given), or null if the input is unusable.
    private fun normalizePrinterAddress(raw: String): String? {
        val value = raw.trim()
        if (value.isBlank()) return null

        // A bare "usb", in any letter case, or a USB-style address is turned into a locator by
        // PrintersCacheStore instead of host:port.
        if (PrintersCacheStore.isUsbAddress(value) || value.equals("usb", ignoreCase = true)) {
            return PrintersCacheStore.usbHostLocator(value)
        }

        if (value.contains("://")) {
            return try {
                val uri = URI(value)
                val host = uri.host?.trim().orEmpty()
                if (host.isBlank()) null
                else "$host:${if (uri.port > 0) uri.port else 9100}"
            } catch (_: Exception) {
                null
            }
        }

        val lastColon = value.lastIndexOf(':')
        if (lastColon > 0 && lastColon < value.length - 1) {
            val host = value.substring(0, lastColon).trim()
            // A port that is not a number falls back to 9100 instead of being rejected, and the
            // port range is not checked.
            val port = value.substring(lastColon + 1).trim().toIntOrNull() ?: 9100
            return if (host.isBlank()) null else "$host:$port"
        }

        return "$value:9100"
    }

    /**
     * Holds one row's data. The display text and the override flag are worked out in loadStations,
     * and the adapter does not read defaultPrinterId.
     */
    data class StationItem(
        val stationId: String,
        val stationDisplayName: String,
        val defaultPrinterId: String,
        val currentDisplay: String,
        val hasOverride: Boolean
    )

    /**
     * Shows a fixed list of rows and hands the whole tapped item back to the activity.
     */
    private class StationAdapter(
        private val items: List<StationItem>,
        private val onItemClick: (StationItem) -> Unit
    ) : RecyclerView.Adapter<StationAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_printer_station, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.stationName.text = item.stationDisplayName
            // Produces text such as "Current: Kitchen (override)" when the station has an
            // override.
            holder.stationCurrent.text = "Current: ${item.currentDisplay}${if (item.hasOverride) " (override)" else ""}"
            // The listener is set on every bind, so a recycled row reports the item it now shows.
            holder.itemView.setOnClickListener { onItemClick(item) }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Looks up the two text views once per row, not on every bind.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val stationName: TextView = view.findViewById(R.id.stationName)
            val stationCurrent: TextView = view.findViewById(R.id.stationCurrent)
        }
    }
}
