/*
 * Runs a payment screen where a numeric keypad builds a decimal amount that is converted to minor
 * units and passed to sale or refund calls on PositiveApp2AppBridge, while reversal sends no
 * amount. The txnInProgress flag is set before each bridge call. It is cleared either when a call
 * fails at once or when the controller delivers a transaction result, so only one transaction runs
 * at a time. The activity receives controller callbacks only between onStart and onStop, and every
 * callback is moved onto the UI thread before touching views.
 */
package com.veltevel

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.veltevel.data.log.TillToast
import com.veltevel.data.positive.PositiveApp2AppBridge
import com.veltevel.data.positive.PositiveApp2AppController
import com.veltevel.data.positive.PositiveTransactionResult
import com.veltevel.databinding.ActivityPositiveApp2appBinding
import com.veltevel.databinding.ViewNumpadEmbeddedBinding

/**
 * Sale, refund and reversal screen driven through [PositiveApp2AppBridge].
 * [onStatusEvent] / [onTransactionResult] are delivered by [PositiveApp2AppController].
 */
class PositiveApp2AppActivity : AppCompatActivity(), PositiveApp2AppController.Listener {

    private lateinit var binding: ActivityPositiveApp2appBinding
    private lateinit var numpadBinding: ViewNumpadEmbeddedBinding

    /**
     * Set before a bridge call and cleared on an immediate failure or in onTransactionResult;
     * while true, the action buttons are disabled and the start methods return early.
     */
    private var txnInProgress = false
    /**
     * Text typed on the keypad, such as "0", "12" or "12.5", holding at most one dot; it is parsed
     * only when a transaction starts.
     */
    private var amountDigits: StringBuilder = StringBuilder("0")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPositiveApp2appBinding.inflate(layoutInflater)
        setContentView(binding.root)
        numpadBinding = binding.positiveNumpadInclude

        binding.positiveToolbar.setNavigationOnClickListener { finish() }
        setupNumpad()
        binding.btnPositiveSale.setOnClickListener { startSale() }
        binding.btnPositiveRefund.setOnClickListener { startRefund() }
        binding.btnPositiveReversal.setOnClickListener { startReversal() }
        refreshLibStatus()
    }

    override fun onStart() {
        super.onStart()
        // Registration here is paired with clearing in onStop, so callbacks reach this activity
        // only while it is started.
        PositiveApp2AppController.setListener(this)
    }

    override fun onStop() {
        PositiveApp2AppController.setListener(null)
        super.onStop()
    }

    override fun onStatusEvent(statusEvent: String) {
        // Callbacks may arrive off the main thread, so view updates are posted to the UI thread.
        runOnUiThread { appendStatusLine(statusEvent) }
    }

    override fun onTransactionResult(result: PositiveTransactionResult) {
        runOnUiThread {
            // The final result ends the transaction, so the flag is cleared and the buttons are
            // refreshed before the dialog shows.
            txnInProgress = false
            updateActionButtons()
            appendStatusLine(result.rawSummary)
            showTransactionResultDialog(result)
        }
    }

    private fun refreshLibStatus() {
        // A null library version is shown as a dash.
        val info = PositiveApp2AppBridge.libInfo()
        binding.positiveLibStatus.text = getString(
            com.veltevel.R.string.positive_status_lib_ok,
            info.className,
            info.version ?: "—",
        )
    }

    private fun setupNumpad() {
        numpadBinding.btnNum0.setOnClickListener { appendDigit('0') }
        numpadBinding.btnNum1.setOnClickListener { appendDigit('1') }
        numpadBinding.btnNum2.setOnClickListener { appendDigit('2') }
        numpadBinding.btnNum3.setOnClickListener { appendDigit('3') }
        numpadBinding.btnNum4.setOnClickListener { appendDigit('4') }
        numpadBinding.btnNum5.setOnClickListener { appendDigit('5') }
        numpadBinding.btnNum6.setOnClickListener { appendDigit('6') }
        numpadBinding.btnNum7.setOnClickListener { appendDigit('7') }
        numpadBinding.btnNum8.setOnClickListener { appendDigit('8') }
        numpadBinding.btnNum9.setOnClickListener { appendDigit('9') }
        numpadBinding.btnNumDot.setOnClickListener { appendDecimal() }
        numpadBinding.btnNumClear.setOnClickListener { clearAmount() }
        // Shows the initial "0" before any key is pressed.
        updateAmountDisplay()
    }

    private fun startSale() {
        startTxn(getString(com.veltevel.R.string.positive_sale)) {
            PositiveApp2AppBridge.executeSale(this, displayAmountToMinor())
        }
    }

    private fun startRefund() {
        startTxn(getString(com.veltevel.R.string.positive_refund)) {
            PositiveApp2AppBridge.executeRefund(this, displayAmountToMinor())
        }
    }

    private fun startReversal() {
        // Unlike sale and refund, a reversal needs no amount and only checks the busy flag and
        // bridge availability.
        if (txnInProgress || !PositiveApp2AppBridge.isAvailable()) return
        txnInProgress = true
        updateActionButtons()
        appendStatusLine(getString(com.veltevel.R.string.positive_starting_reversal))
        val outcome = PositiveApp2AppBridge.executeReversal(this)
        // An outcome that is not ok means no result callback will end the transaction, so the flag
        // is reset here; the error message is preferred over the code.
        if (!outcome.ok) {
            txnInProgress = false
            updateActionButtons()
            showErrorDialog(
                getString(com.veltevel.R.string.positive_reversal),
                outcome.errorMessage ?: outcome.errorCode ?: "",
            )
        }
    }

    /**
     * Launches a Sale/Refund from [amountDigits]. Shows a toast and returns early when the
     * amount is zero.
     */
    private fun startTxn(label: String, block: () -> PositiveApp2AppBridge.ExecuteOutcome) {
        // Checks run in this order: busy, then a zero amount (which shows a toast), then bridge
        // availability (which returns silently).
        if (txnInProgress) return
        val amountMinor = displayAmountToMinor()
        if (amountMinor <= 0) {
            toast(com.veltevel.R.string.positive_amount_required)
            return
        }
        if (!PositiveApp2AppBridge.isAvailable()) return

        // The flag and disabled buttons are set before block runs, so a second tap during the call
        // is ignored.
        txnInProgress = true
        updateActionButtons()
        appendStatusLine(getString(com.veltevel.R.string.positive_starting_txn, label, amountMinor))
        val outcome = block()
        if (!outcome.ok) {
            txnInProgress = false
            updateActionButtons()
            showErrorDialog(label, outcome.errorMessage ?: outcome.errorCode ?: "")
        }
    }

    private fun showTransactionResultDialog(result: PositiveTransactionResult) {
        // The branch order sets the priority: a cancelled result wins even if it is also flagged
        // approved, and an error text is reported only when the result is neither cancelled nor
        // approved.
        val title = when {
            result.transCancelled -> getString(com.veltevel.R.string.positive_result_cancelled)
            result.transApproved -> getString(com.veltevel.R.string.positive_result_approved)
            result.errorText != null -> getString(com.veltevel.R.string.positive_result_error)
            else -> getString(com.veltevel.R.string.positive_result_declined)
        }
        // Optional fields are appended only when non-null, each on its own line after the raw
        // summary.
        val body = buildString {
            append(result.rawSummary)
            result.authCode?.let { append("\nAuth: ").append(it) }
            result.retrievalReferenceNumber?.let { append("\nRRN: ").append(it) }
            result.cardPan?.let { append("\nCard: ").append(it) }
            result.errorText?.let { append("\n").append(it) }
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(body)
            .setPositiveButton(com.veltevel.R.string.ok, null)
            .show()
    }

    private fun showErrorDialog(title: String, message: String) {
        // Skips showing a dialog on an activity that is already finishing.
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(com.veltevel.R.string.ok, null)
            .show()
    }

    private fun appendStatusLine(line: String) {
        val prev = binding.positiveStatusLog.text?.toString().orEmpty()
        // A blank log takes the line with no leading newline; otherwise the line is appended below
        // the earlier ones.
        binding.positiveStatusLog.text = if (prev.isBlank()) line else "$prev\n$line"
        binding.positiveStatusLog.visibility = View.VISIBLE
    }

    private fun updateActionButtons() {
        // All three buttons share one state: enabled only when idle and the bridge reports itself
        // available.
        val enabled = !txnInProgress && PositiveApp2AppBridge.isAvailable()
        binding.btnPositiveSale.isEnabled = enabled
        binding.btnPositiveRefund.isEnabled = enabled
        binding.btnPositiveReversal.isEnabled = enabled
    }

    private fun appendDigit(d: Char) {
        // A lone "0" is replaced by the first non-zero digit, so "0" followed by 5 becomes "5".
        // Otherwise the length cap, which counts a dot if present, blocks further input.
        if (amountDigits.length == 1 && amountDigits[0] == '0' && d != '0') {
            amountDigits.clear()
        } else if (amountDigits.length >= MAX_DIGITS) return
        amountDigits.append(d)
        updateAmountDisplay()
    }

    private fun appendDecimal() {
        // A second dot is ignored.
        if (amountDigits.contains('.')) return
        // An empty buffer gets a leading zero, so the result reads "0." rather than ".".
        if (amountDigits.isEmpty()) amountDigits.append('0')
        amountDigits.append('.')
        updateAmountDisplay()
    }

    private fun clearAmount() {
        // Resets the buffer to a new "0" rather than an empty one, matching the starting state.
        amountDigits = StringBuilder("0")
        updateAmountDisplay()
    }

    private fun updateAmountDisplay() {
        // An empty buffer is displayed as "0".
        val digits = amountDigits.toString().ifBlank { "0" }
        binding.positiveAmountDisplay.text =
            getString(com.veltevel.R.string.positive_amount_display, digits)
    }

    private fun displayAmountToMinor(): Long {
        // An unparsable buffer counts as zero. For example, "12.5" becomes 12.5 × 100 = 1250 and
        // "12." becomes 1200.
        val digits = amountDigits.toString().ifBlank { "0" }
        // Round rather than truncate so binary floating-point error does not drop a minor unit.
        return Math.round((digits.toDoubleOrNull() ?: 0.0) * 100.0)
    }

    private fun toast(message: Int) {
        TillToast.show(this, message, Toast.LENGTH_SHORT)
    }

    companion object {
        private const val TAG = "PositiveApp2App"
        /**
         * Maximum number of characters in amountDigits, a dot included, that appendDigit will
         * accept.
         */
        private const val MAX_DIGITS = 9
    }
}
