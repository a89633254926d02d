/*
 * Runs one POSitive card sale or refund at a time on the terminal. startSale and startRefund turn
 * the pound amount into minor units, store it with the caller's two callbacks, register this
 * object as the checkout listener and ask PositiveApp2AppBridge to start the transaction. The
 * terminal's answer comes back later through the Listener methods, which drop results that do not
 * belong to the active checkout. Accepted results go to finish, which clears the shared state and
 * unregisters before calling onComplete once. The fields are @Volatile because they are written by
 * the start methods and read in the listener callbacks.
 */
package com.veltevel.data.positive

import android.app.Activity
import android.content.Context
import android.util.Log

import com.veltevel.data.prefs.TillConfigStore
import kotlin.math.roundToLong

/**
 * App-wide POSitive checkout that drives a single sale or refund on the terminal.
 */
object PositiveCheckoutController : PositiveApp2AppController.Listener {

    private const val TAG = "PositiveCheckout"

    /**
     * The four endings passed to onComplete: only Approved carries the full terminal result,
     * Declined and Failed carry a display message, and Cancelled carries nothing.
     */
    sealed class Outcome {
        data class Approved(val result: PositiveTransactionResult) : Outcome()
        data class Declined(val message: String) : Outcome()
        data object Cancelled : Outcome()
        data class Failed(val message: String) : Outcome()
    }

    /**
     * True from startTxn until finish or stop; the listener methods check it so late or unrelated
     * results are dropped while idle.
     */
    @Volatile
    private var checkoutInProgress = false

    /**
     * Amount sent to the terminal, in minor units, used to reject results for a different amount;
     * null whenever no checkout is running.
     */
    @Volatile
    private var expectedAmountMinor: Long? = null

    @Volatile
    private var statusCallback: ((String) -> Unit)? = null

    @Volatile
    private var completeCallback: ((Outcome) -> Unit)? = null

    fun isEnabled(store: TillConfigStore): Boolean = store.isPaxPositive

    val isCheckoutActive: Boolean get() = checkoutInProgress

    /**
     * Only ever stops; enabling POSitive in the config does not start anything here.
     */
    fun syncWithTillConfig(store: TillConfigStore) {
        if (!isEnabled(store)) {
            stop()
        }
    }

    /**
     * Clears the callbacks without invoking onComplete, so a caller still waiting on a checkout
     * stopped this way gets no Outcome.
     */
    fun stop() {
        checkoutInProgress = false
        expectedAmountMinor = null
        statusCallback = null
        completeCallback = null
        PositiveApp2AppController.setCheckoutListener(null)
        Log.i(TAG, "POSitive checkout stopped")
    }

    fun startSale(activity: Activity, amountPounds: Double, onStatus: (String) -> Unit, onComplete: (Outcome) -> Unit) {
        startTxn(activity, amountPounds, refund = false, onStatus, onComplete)
    }

    fun startRefund(activity: Activity, amountPounds: Double, onStatus: (String) -> Unit, onComplete: (Outcome) -> Unit) {
        startTxn(activity, amountPounds, refund = true, onStatus, onComplete)
    }

    private fun startTxn(
        activity: Activity,
        amountPounds: Double,
        refund: Boolean,
        onStatus: (String) -> Unit,
        onComplete: (Outcome) -> Unit,
    ) {
        if (!PositiveApp2AppBridge.isAvailable()) {
            onComplete(Outcome.Failed("POSitiveLib not available"))
            return
        }
        // Example: 4.99 pounds becomes 499.0 and then 499; 0.004 pounds becomes 0.4, rounds to 0
        // and is rejected below.
        val amountMinor = (100.0 * amountPounds).roundToLong()
        if (amountMinor <= 0L) {
            onComplete(Outcome.Failed("Amount must be greater than zero"))
            return
        }
        // A checkout that never finished is dropped through stop, so its own onComplete is never
        // called.
        if (checkoutInProgress) {
            Log.w(TAG, "startTxn: recovering stale checkout before new ${if (refund) "refund" else "sale"}")
            stop()
        }

        // The state and listener are in place before the bridge call, so the terminal's answer has
        // somewhere to go as soon as it can arrive.
        checkoutInProgress = true
        expectedAmountMinor = amountMinor
        statusCallback = onStatus
        completeCallback = onComplete
        PositiveApp2AppController.setCheckoutListener(this)

        Log.d(TAG, "startTxn refund=$refund amount=$amountPounds minorUnits=$amountMinor")
        val outcome = if (refund) {
            PositiveApp2AppBridge.executeRefund(activity, amountMinor)
        } else {
            PositiveApp2AppBridge.executeSale(activity, amountMinor)
        }
        // A failed start goes through finish so the state is reset and onComplete fires once; the
        // message uses a non-blank errorMessage, else errorCode, else a generic text.
        if (!outcome.ok) {
            finish(
                Outcome.Failed(
                    outcome.errorMessage?.takeIf { it.isNotBlank() }
                        ?: outcome.errorCode
                        ?: "Could not start POSitive ${if (refund) "refund" else "sale"}",
                ),
            )
            return
        }

        // Sent only when the bridge reports a successful start.
        onStatus("Waiting for card on terminal…")
    }

    /**
     * Not gated on checkoutInProgress; events are dropped only because finish and stop set
     * statusCallback to null.
     */
    override fun onStatusEvent(statusEvent: String) {
        statusCallback?.invoke(statusEvent)
    }

    override fun onTransactionNotFound() {
        if (!checkoutInProgress) return
        finish(Outcome.Declined("Transaction not found on terminal"))
    }

    /**
     * An ignored result leaves the checkout active and still waiting for a later result. The
     * amount check is skipped when either side is unknown.
     */
    override fun onTransactionResult(result: PositiveTransactionResult) {
        if (!checkoutInProgress) {
            Log.w(TAG, "Ignoring transaction result — checkout not in progress: ${result.rawSummary}")
            return
        }
        val expected = expectedAmountMinor
        val actual = result.amountMinor
        if (expected != null && actual != null && actual != expected) {
            Log.w(TAG, "Ignoring transaction result — amount mismatch expected=$expected actual=$actual")
            return
        }
        if (!result.transResponse) {
            Log.w(TAG, "Ignoring transaction result — transResponse=false: ${result.rawSummary}")
            return
        }
        when {
            result.transCancelled -> finish(Outcome.Cancelled)
            result.transApproved -> finish(Outcome.Approved(result))
            else -> finish(
                Outcome.Declined(
                    result.errorText?.takeIf { it.isNotBlank() } ?: result.rawSummary,
                ),
            )
        }
    }

    /**
     * The callback is read and cleared before it runs, so an onComplete that starts a new checkout
     * keeps its new callbacks and the old one cannot fire twice.
     */
    private fun finish(outcome: Outcome) {
        checkoutInProgress = false
        expectedAmountMinor = null
        PositiveApp2AppController.setCheckoutListener(null)
        val cb = completeCallback
        completeCallback = null
        statusCallback = null
        cb?.invoke(outcome)
    }
}
