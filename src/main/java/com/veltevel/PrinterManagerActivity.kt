/*
 * Printer settings screen for this till: buttons open the print list and printer edit screens, and
 * a picker chooses which USB printer this till uses. The chosen locator is kept in
 * TillConfigStore. On each resume the screen asks for USB permission for attached printers and
 * rebuilds the status text from the saved locator and any connected printer. Picking an option
 * saves its locator and refreshes the status at once.
 */
package com.veltevel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.veltevel.data.log.TillToast
import com.veltevel.data.prefs.PrintersCacheStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.databinding.ActivityPrinterManagerBinding
import com.veltevel.print.UsbEscPosPrinter

class PrinterManagerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPrinterManagerBinding
    private lateinit var tillConfigStore: TillConfigStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrinterManagerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        tillConfigStore = TillConfigStore(this)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnPrintList.setOnClickListener {
            startActivity(Intent(this, PrintListActivity::class.java))
        }
        binding.btnPrinterEdit.setOnClickListener {
            startActivity(Intent(this, PrinterEditActivity::class.java))
        }
        binding.btnUsbPrinter.setOnClickListener { showUsbPrinterPicker() }
    }

    override fun onResume() {
        super.onResume()
        // Permission is requested before the status is read, so a printer attached while the
        // screen was hidden is asked for access first.
        UsbEscPosPrinter.requestPermissionForAttachedPrinters(this)
        refreshUsbStatus()
    }

    private fun refreshUsbStatus() {
        val saved = tillConfigStore.localUsbPrinterLocator
        // The locator "usb" stands for whichever USB printer is attached first
        val savedLabel = if (saved.equals("usb", ignoreCase = true)) {
            "first attached USB printer"
        } else {
            PrintersCacheStore.formatAddressForDisplay(saved)
        }
        // A null summary selects the "No USB printer connected" text.
        val connected = UsbEscPosPrinter.connectedSummary(this, saved)
        binding.usbStatus.text = if (connected != null) {
            "Local: $savedLabel\nConnected: $connected"
        } else {
            "Local: $savedLabel\nNo USB printer connected"
        }
    }

    private fun showUsbPrinterPicker() {
        UsbEscPosPrinter.requestPermissionForAttachedPrinters(this)
        val printers = UsbEscPosPrinter.listAttachedPrinters(this)
        val options = mutableListOf<Pair<String, String>>()
        // The fixed "usb" entry is always row 0, so attached printers start at row 1.
        options.add("First attached USB printer" to "usb")
        printers.forEach { p ->
            val suffix = if (p.permitted) "" else " (allow USB access)"
            options.add("${p.label}$suffix" to p.locator)
        }
        val labels = options.map { it.first }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("USB printer on this till")
            .setItems(labels) { _, which ->
                tillConfigStore.localUsbPrinterLocator = options[which].second
                TillToast.show(this, "USB printer saved on this till", 0)
                refreshUsbStatus()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
