/*
 * Shows a dialog that runs network diagnostics for the given printer targets and lists each result
 * as a row with a status mark, a detail line and a collapsible explanation with a suggested fix.
 * The dialog opens at once with only the progress text visible, then a coroutine on the lifecycle
 * owner's scope waits for runDiagnostics and reveals the results and both buttons. The local
 * renderResults and the deep-dive toggle share deepDiveViews and deepDiveVisible, so one tap
 * expands or collapses every row, and rows added later follow the current state. The scan button
 * probes the subnet off the main thread and appends a single summary row below the diagnostics.
 */
package com.veltevel.ui

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.veltevel.R
import com.veltevel.data.network.NetworkDiagnostics
import com.veltevel.data.network.PrinterLanDiscovery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object NetworkDiagnosisDialog {

    /**
     * When applyPaymentTheme is true, the dialog is shown with showWithPaymentTheme, each new row
     * is styled, and the whole dialog is restyled again after every render.
     */
    fun show(
        activity: Activity,
        lifecycleOwner: LifecycleOwner,
        printerTargets: List<NetworkDiagnostics.PrinterTarget>,
        applyPaymentTheme: Boolean = false,
    ) {
        val dialog = Dialog(activity, R.style.DialogTheme)
        dialog.setContentView(R.layout.dialog_network_diagnosis)
        // Clearing the window background leaves only the layout's own drawn background visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(true)

        val progress = dialog.findViewById<TextView>(R.id.diagnosisProgress)
        val resultsContainer = dialog.findViewById<ViewGroup>(R.id.diagnosisResults)
        val deepDiveButton = dialog.findViewById<Button>(R.id.btnDeepDive)
        val scanButton = dialog.findViewById<Button>(R.id.btnScanPrinters)

        // Both buttons stay hidden until diagnostics finish, because their click listeners are
        // attached only after the results arrive.
        progress.visibility = View.VISIBLE
        resultsContainer.visibility = View.GONE
        deepDiveButton.visibility = View.GONE
        scanButton.visibility = View.GONE
        dialog.findViewById<View>(R.id.btnDiagnosisClose).setOnClickListener { dialog.dismiss() }

        if (applyPaymentTheme) dialog.showWithPaymentTheme() else dialog.show()

        // Holds the deep-dive section of every row now on screen, so the toggle can reach all of
        // them; a non-append render clears it together with the removed rows.
        val deepDiveViews = mutableListOf<View>()
        var deepDiveVisible = false

        // Renders result rows; a non-append render replaces all rows and collapses the deep dive
        fun renderResults(
            results: List<NetworkDiagnostics.DiagnosticResult>,
            append: Boolean,
        ) {
            if (!append) {
                resultsContainer.removeAllViews()
                deepDiveViews.clear()
                deepDiveVisible = false
            }
            val inflater = LayoutInflater.from(activity)
            results.forEach { result ->
                val row = inflater.inflate(R.layout.item_diagnosis_result, resultsContainer, false)
                row.findViewById<TextView>(R.id.diagnosisLabel).text = result.label
                row.findViewById<TextView>(R.id.diagnosisDetail).text = result.detail

                val statusView = row.findViewById<TextView>(R.id.diagnosisStatus)
                statusView.text = when (result.status) {
                    NetworkDiagnostics.DiagnosticResult.Status.OK -> "✓"
                    NetworkDiagnostics.DiagnosticResult.Status.FAIL -> "✗"
                    NetworkDiagnostics.DiagnosticResult.Status.SKIP -> "—"
                }
                statusView.setTextColor(
                    when (result.status) {
                        NetworkDiagnostics.DiagnosticResult.Status.OK -> 0xFF22C55E.toInt()
                        NetworkDiagnostics.DiagnosticResult.Status.FAIL -> 0xFFEF4444.toInt()
                        NetworkDiagnostics.DiagnosticResult.Status.SKIP -> 0xFF94A3B8.toInt()
                    }
                )

                val deepDive = row.findViewById<View>(R.id.diagnosisDeepDive)
                row.findViewById<TextView>(R.id.diagnosisExplanation).text = result.explanation
                row.findViewById<TextView>(R.id.diagnosisSuggestedFix).text =
                    "Suggested fix:\n\n${result.suggestedFix}"
                // A new row copies the current toggle state; for example, if the deep dive is open
                // when a scan finishes, the appended scan row appears already expanded.
                deepDive.visibility = if (deepDiveVisible) View.VISIBLE else View.GONE
                deepDiveViews.add(deepDive)

                resultsContainer.addView(row)
                if (applyPaymentTheme) VenueBranding.styleDiagnosisResultRow(row)
            }
            // The label is set after every render because a non-append render resets
            // deepDiveVisible to false.
            deepDiveButton.setText(
                if (deepDiveVisible) R.string.diagnosis_hide_deep_dive else R.string.diagnosis_show_deep_dive
            )
        }

        // The coroutine is cancelled with lifecycleOwner, not with the dialog, so dismissing the
        // dialog does not stop a diagnostic run or a scan.
        lifecycleOwner.lifecycleScope.launch {
            val diagnostics = NetworkDiagnostics(activity)
            // None of the view changes below run until this call returns.
            val results = diagnostics.runDiagnostics(printerTargets)

            progress.visibility = View.GONE
            resultsContainer.visibility = View.VISIBLE
            deepDiveButton.visibility = View.VISIBLE
            scanButton.visibility = View.VISIBLE

            // Initial render; printer scan results are appended later on demand
            renderResults(results, append = false)
            if (applyPaymentTheme) VenueBranding.applyPaymentDialog(dialog)

            deepDiveButton.setOnClickListener {
                deepDiveVisible = !deepDiveVisible
                deepDiveViews.forEach { it.visibility = if (deepDiveVisible) View.VISIBLE else View.GONE }
                deepDiveButton.setText(
                    if (deepDiveVisible) R.string.diagnosis_hide_deep_dive else R.string.diagnosis_show_deep_dive
                )
            }

            scanButton.setOnClickListener {
                // The button stays disabled until the scan returns, so taps cannot start
                // overlapping scans.
                scanButton.isEnabled = false
                progress.text = activity.getString(R.string.diagnosis_scanning_printers)
                progress.visibility = View.VISIBLE
                lifecycleOwner.lifecycleScope.launch {
                    val found = withContext(Dispatchers.IO) {
                        // The ports are passed as a set, so two targets that both use port 9100
                        // cause that port to be scanned only once.
                        PrinterLanDiscovery.scanSubnet(printerTargets.map { it.port }.toSet())
                    }
                    progress.visibility = View.GONE
                    scanButton.isEnabled = true

                    // Configured targets are matched against hits as exact "host:port" text, so a
                    // target is tagged only if its host string is identical to the hit's ip.
                    val configured = printerTargets.map { "${it.host}:${it.port}" }.toSet()
                    // An empty scan still produces a row, marked FAIL, so every scan leaves a
                    // visible result.
                    val scanResults = if (found.isEmpty()) {
                        listOf(
                            NetworkDiagnostics.DiagnosticResult(
                                label = activity.getString(R.string.diagnosis_printer_scan_label),
                                status = NetworkDiagnostics.DiagnosticResult.Status.FAIL,
                                detail = activity.getString(R.string.diagnosis_printer_scan_none),
                                explanation = activity.getString(R.string.diagnosis_printer_scan_none_explain),
                                suggestedFix = activity.getString(R.string.diagnosis_printer_scan_none_fix),
                            )
                        )
                    } else {
                        val detail = found.joinToString("\n") { hit ->
                            val tag = if (configured.contains("${hit.ip}:${hit.port}")) " (configured)" else ""
                            "${hit.ip}:${hit.port}$tag"
                        }
                        listOf(
                            NetworkDiagnostics.DiagnosticResult(
                                label = activity.getString(R.string.diagnosis_printer_scan_label),
                                status = NetworkDiagnostics.DiagnosticResult.Status.OK,
                                detail = activity.getString(R.string.diagnosis_printer_scan_found, found.size, detail),
                                explanation = activity.getString(R.string.diagnosis_printer_scan_found_explain),
                                suggestedFix = activity.getString(R.string.diagnosis_printer_scan_found_fix),
                            )
                        )
                    }
                    // The new row is appended so the diagnostic rows stay, which means each
                    // further scan adds another summary row below the earlier ones.
                    renderResults(scanResults, append = true)
                    // The payment styling is applied again so the newly added row matches the rest
                    // of the dialog.
                    if (applyPaymentTheme) VenueBranding.applyPaymentDialog(dialog)
                }
            }
        }
    }
}
