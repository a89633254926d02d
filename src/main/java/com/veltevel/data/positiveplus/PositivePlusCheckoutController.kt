/*
 * Runs one POSitive Plus sale or refund at a time on the till. startSale and startRefund turn a
 * pound amount into minor units, start the POSitive Plus app through the bridge, store the
 * callbacks and expected amount, register this object with PositivePlusController, and then ask
 * the bridge to execute. Results arrive later through the Listener methods, and each ending path
 * goes through finish, which clears the state, unregisters the listener and calls onComplete once.
 * The state is kept in volatile fields, so a write on one thread is visible to the others.
 */
package com.veltevel.data.positiveplus

import android.app.Activity
import android.content.Context
import android.util.Log

import com.veltevel.data.prefs.TillConfigStore

import kotlin.math.roundToLong

/**
 * Till-scoped POSitive Plus checkout.
 * Starts POSitive Plus when enabled; payment screen starts a txn and awaits the transaction result.
 */
object PositivePlusCheckoutController : PositivePlusController.Listener {

    private const val TAG = "PositivePlusCheckout"

    /**
     * Final result passed to onComplete; Approved carries the whole transaction result, while the
     * other cases carry only a message.
     */
    sealed class Outcome {
        data class Approved(val result: PositivePlusTransactionResult) : Outcome()
        data class Declined(val message: String) : Outcome()
        data object Cancelled : Outcome()
        data class Failed(val message: String) : Outcome()
    }

    /**
     * True from listener registration until finish or stop; result and error callbacks that arrive
     * while false are ignored.
     */
    @Volatile
    private var checkoutInProgress: Boolean = false

    /**
     * Minor-unit amount sent to the terminal, later checked against the result's amount; null when
     * no checkout is active.
     */
    @Volatile
    private var expectedAmountMinor: Long? = null

    @Volatile
    private var statusCallback: ((String) -> Unit)? = null

    @Volatile
    private var completeCallback: ((Outcome) -> Unit)? = null

    /**
     * Records whether the last start attempt succeeded, and is cleared when the till setting turns
     * the integration off.
     */
    @Volatile
    private var startedWithPosPlus: Boolean = false

    fun isEnabled(store: TillConfigStore): Boolean = store.isPositivePlus

    fun isCheckoutActive(): Boolean = checkoutInProgress

    /**
     * When disabled, tears down any active checkout; when enabled with a null context, does
     * nothing.
     */
    fun syncWithTillConfig(store: TillConfigStore, context: Context? = null) {
        if (!isEnabled(store)) {
            stop()
            startedWithPosPlus = false
            return
        }
        if (context != null) {
            ensureStarted(context)
        }
    }

    /**
     * Nothing is cached, so every call starts the app again, including the call startTxn makes
     * before each transaction.
     */
    fun ensureStarted(context: Context): com.veltevel.data.positiveplus.PositivePlusBridge.ExecuteOutcome {
        // No separate bootstrap/signConfig — only start.
        val start = com.veltevel.data.positiveplus.PositivePlusBridge.startPositivePlus(context)
        startedWithPosPlus = start.ok
        if (!start.ok) {
            Log.w(TAG, "startPositivePlus: ${start.errorMessage}")
        }
        return start
    }

    /**
     * Drops the callbacks without invoking them, so a caller whose checkout is cut short never
     * receives an Outcome.
     */
    fun stop() {
        checkoutInProgress = false
        expectedAmountMinor = null
        statusCallback = null
        completeCallback = null
        com.veltevel.data.positiveplus.PositivePlusController.setCheckoutListener(null)
        Log.i(TAG, "POSitive Plus checkout stopped")
    }

    /** Sale amount is sent in minor units (pence). */
    fun startSale(
        activity: Activity,
        amountPounds: Double,
        onStatus: (String) -> Unit,
        onComplete: (Outcome) -> Unit,
    ) {
        startTxn(activity, amountPounds, isRefund = false, onStatus, onComplete)
    }

    fun startRefund(
        activity: Activity,
        amountPounds: Double,
        onStatus: (String) -> Unit,
        onComplete: (Outcome) -> Unit,
    ) {
        startTxn(activity, amountPounds, isRefund = true, onStatus, onComplete)
    }

    private fun startTxn(
        activity: Activity,
        amountPounds: Double,
        isRefund: Boolean,
        onStatus: (String) -> Unit,
        onComplete: (Outcome) -> Unit,
    ) {
        if (!com.veltevel.data.positiveplus.PositivePlusBridge.isAvailable()) {
            onComplete(Outcome.Failed("POSitive Plus library not available"))
            return
        }
        // Example: 12.5 becomes 1250, while 0.004 rounds to 0 and is rejected below.
        val minorUnits = (amountPounds * 100.0).roundToLong()
        if (minorUnits <= 0L) {
            onComplete(Outcome.Failed("Amount must be greater than zero"))
            return
        }
        // An unfinished earlier checkout is discarded through stop, so its onComplete is never
        // called.
        if (checkoutInProgress) {
            Log.w(TAG, "startTxn: recovering stale checkout before new ${if (isRefund) "refund" else "sale"}")
            stop()
        }

        val start = ensureStarted(activity)
        if (!start.ok) {
            onComplete(Outcome.Failed(start.errorMessage?.takeIf { it.isNotBlank() } ?: "POSitive Plus app not available"))
            return
        }

        // State and the listener are set before executing so that a result from the bridge finds
        // the checkout active and its expected amount stored.
        checkoutInProgress = true
        expectedAmountMinor = minorUnits
        statusCallback = onStatus
        completeCallback = onComplete
        com.veltevel.data.positiveplus.PositivePlusController.setCheckoutListener(this)

        Log.d(TAG, "startTxn refund=$isRefund amount=$amountPounds minorUnits=$minorUnits")
        val outcome = if (isRefund) {
            com.veltevel.data.positiveplus.PositivePlusBridge.executeRefund(activity, minorUnits)
        } else {
            com.veltevel.data.positiveplus.PositivePlusBridge.executeSale(activity, minorUnits)
        }
        // Uses finish because the state is already set; the message falls back from the error
        // message to the error code, then to generic text.
        if (!outcome.ok) {
            finish(Outcome.Failed(outcome.errorMessage?.takeIf { it.isNotBlank() } ?: outcome.errorCode ?: "Could not start POSitive Plus ${if (isRefund) "refund" else "sale"}"))
            return
        }
        onStatus("Waiting for card on terminal…")
    }

    /**
     * Does not check checkoutInProgress; after finish the callback is null, so late statuses are
     * dropped.
     */
    override fun onStatusEvent(statusEvent: String) {
        statusCallback?.invoke(statusEvent)
    }

    /**
     * Checks in order: an inactive checkout is ignored, an amount mismatch fails, then the result
     * is classified; the amount check is skipped if either amount is null.
     */
    override fun onTransactionResult(result: PositivePlusTransactionResult) {
        if (!checkoutInProgress) {
            Log.w(TAG, "Ignoring transaction result — checkout not in progress: ${result.rawSummary}")
            return
        }
        val expected = expectedAmountMinor
        val actual = result.amountMinor
        if (expected != null && actual != null && !amountsMatch(expected, actual)) {
            Log.w(TAG, "Transaction result amount mismatch expected=$expected actual=$actual — failing checkout")
            finish(
                Outcome.Failed(
                    "Amount mismatch (expected $expected minor, got $actual). " +
                        "Check POS+ amount units.",
                ),
            )
            return
        }
        // Cancelled takes precedence over approved; a decline uses the error text, or the raw
        // summary when that text is blank.
        val outcome = when {
            result.transCancelled -> Outcome.Cancelled
            result.transApproved -> Outcome.Approved(result)
            else -> Outcome.Declined(result.errorText?.takeIf { it.isNotBlank() } ?: result.rawSummary)
        }
        finish(outcome)
    }

    /**
     * Example: code "X" with message "Y" becomes "[X] Y"; a blank code leaves the message
     * unchanged.
     */
    override fun onError(code: String?, message: String) {
        if (!checkoutInProgress) return
        val text = if (code.isNullOrBlank()) message else "[$code] $message"
        finish(Outcome.Failed(text))
    }

    /**
     * Accepts an equal amount, or one a hundredth the size: expected 1200 matches 1200 or 12, but
     * expected 1250 matches neither 12 nor 13.
     */
    private fun amountsMatch(expectedMinor: Long, actual: Long): Boolean {
        if (actual == expectedMinor) return true
        return actual * 100L == expectedMinor
    }

    /**
     * The callback is read and cleared before it runs, so a new startSale made from inside it
     * keeps its own callbacks.
     */
    private fun finish(outcome: Outcome) {
        checkoutInProgress = false
        expectedAmountMinor = null
        com.veltevel.data.positiveplus.PositivePlusController.setCheckoutListener(null)
        val cb = completeCallback
        completeCallback = null
        statusCallback = null
        cb?.invoke(outcome)
    }
}
