/*
 * Runs one card sale or refund on a WebLink terminal and reports how it ended. runTxn checks that
 * WebLink is enabled and configured, converts pounds to minor units and gets a token, either
 * stored for the terminal id or from a new pairing. It then starts the transaction and polls every
 * 500 ms for up to 120 s, sending status strings to onUiStatus along the way. Two volatile flags
 * are shared between calls: requestCancel sets cancelRequested, which is read before the start and
 * on each poll, and the finally block resets both flags.
 */
package com.veltevel.data.weblink

import android.content.Context
import android.util.Log
import com.veltevel.R
import com.veltevel.data.prefs.TillConfigStore
import kotlinx.coroutines.delay
import kotlin.math.roundToLong
import org.json.JSONObject

/**
 * Drives WebLink sale/refund from checkout: starts a card transaction and polls for its result.
 */
object WebLinkCheckoutController {

    /**
     * Every exit from runTxn returns one of these; Approved also carries the raw JSON of the poll
     * that approved it.
     */
    sealed class Outcome {
        data class Approved(val result: WebLinkTransactionResult, val raw: JSONObject) : Outcome()
        data class Declined(val message: String) : Outcome()
        data class Failed(val message: String) : Outcome()
        data object Cancelled : Outcome()
    }

    /**
     * phase holds a localized resource string; terminalPrompt is set only while polling and the
     * terminal has text to show.
     */
    data class UiStatus(
        val phase: String,
        val terminalPrompt: String? = null,
    )

    private const val TAG = "WebLinkCheckout"
    private const val POLL_INTERVAL_MS = 500L
    /**
     * At 500 ms per wait this allows up to about 240 polls; the time each poll takes also counts
     * against the deadline.
     */
    private const val POLL_TIMEOUT_MS = 120_000L

    /**
     * Marked volatile so that a cancel set from another thread is seen by the polling coroutine.
     */
    @Volatile
    private var cancelRequested = false

    @Volatile
    private var checkoutInProgress = false

    fun isEnabled(store: TillConfigStore): Boolean = store.isWebLink

    fun requestCancel() {
        cancelRequested = true
    }

    fun isCheckoutActive(): Boolean = checkoutInProgress

    /**
     * Calls stop, which clears both flags, only when the store reports WebLink off.
     */
    fun syncWithTillConfig(store: TillConfigStore) {
        if (!isEnabled(store)) stop()
    }

    fun stop() {
        checkoutInProgress = false
        cancelRequested = false
        Log.i(TAG, "WebLink checkout stopped")
    }

    /**
     * A null value and a value that is blank after trimming both count as missing.
     */
    fun isConfigured(store: TillConfigStore): Boolean =
        !store.weblinkHost?.trim().isNullOrEmpty() &&
            !store.weblinkTid?.trim().isNullOrEmpty() &&
            !store.weblinkPairingCode?.trim().isNullOrEmpty()

    suspend fun runSale(
        context: Context,
        store: TillConfigStore,
        amountPounds: Double,
        reference: String,
        onUiStatus: (UiStatus) -> Unit,
    ): Outcome = runTxn(
        context = context,
        store = store,
        amountPounds = amountPounds,
        reference = reference,
        transType = "SALE",
        onUiStatus = onUiStatus,
    )

    suspend fun runRefund(
        context: Context,
        store: TillConfigStore,
        amountPounds: Double,
        reference: String,
        onUiStatus: (UiStatus) -> Unit,
    ): Outcome = runTxn(
        context = context,
        store = store,
        amountPounds = amountPounds,
        reference = reference,
        transType = "REFUND",
        onUiStatus = onUiStatus,
    )

    private suspend fun runTxn(
        context: Context,
        store: TillConfigStore,
        amountPounds: Double,
        reference: String,
        transType: String,
        onUiStatus: (UiStatus) -> Unit,
    ): Outcome {
        if (!isEnabled(store)) {
            return Outcome.Failed("WebLink not enabled on this till")
        }
        if (!isConfigured(store)) {
            return Outcome.Failed(
                "WebLink not configured — sync weblink_host, weblink_tid, weblink_pairing_code",
            )
        }
        // For example, 12.50 becomes 1250 and 0.004 rounds to 0, which is rejected below.
        val amountMinor = (amountPounds * 100.0).roundToLong()
        if (amountMinor <= 0L) {
            return Outcome.Failed("Amount must be greater than zero")
        }

        // If the flag is still set, an earlier run did not reach its finally block, so this run
        // resets the state and takes over.
        if (checkoutInProgress) {
            Log.w(TAG, "Recovering stale checkout")
            stop()
        }
        checkoutInProgress = true
        cancelRequested = false

        // The !! assertions hold because isConfigured returned true above.
        val host = store.weblinkHost!!.trim()
        val tid = store.weblinkTid!!.trim()
        val pairingCode = store.weblinkPairingCode!!.trim()
        val sessionStore = WebLinkSessionStore(context)
        val client = WebLinkApiClient(host, tid)

        return try {
            onUiStatus(UiStatus(context.getString(R.string.weblink_starting_payment)))
            // A stored token is reused; pairing happens only when the store has none for this tid,
            // and the new token is then saved.
            var token = sessionStore.tokenForTid(tid)
            if (token == null) {
                onUiStatus(UiStatus(context.getString(R.string.weblink_pairing)))
                token = client.pair(pairingCode)
                sessionStore.savePairing(tid, token)
            }

            // Checking here lets a cancel stop the run before anything is sent to the terminal.
            if (cancelRequested) return Outcome.Cancelled

            onUiStatus(UiStatus(context.getString(R.string.weblink_starting_card)))
            val uti = client.startTransaction(
                token,
                transType,
                amountMinor,
                reference,
            )
            Log.d(
                TAG,
                "started uti=$uti type=$transType amountMinor=$amountMinor",
            )

            onUiStatus(UiStatus(context.getString(R.string.weblink_waiting_card)))
            val deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS
            var lastResult: WebLinkTransactionResult? = null

            var lastPrompt: String? = null
            // On each pass the loop checks for a cancel, waits, polls once, then classifies the
            // result.
            while (System.currentTimeMillis() < deadline) {
                if (cancelRequested) {
                    // runCatching makes sure a failed cancel request still ends the run as
                    // Cancelled.
                    runCatching { client.cancelInFlight(token) }
                    return Outcome.Cancelled
                }
                delay(POLL_INTERVAL_MS)

                val poll = client.pollTransaction(token, uti)
                // copy replaces the parsed uti with the one returned by startTransaction.
                val result = WebLinkTransactionResult.fromJson(poll).copy(uti = uti)
                lastResult = result

                // Approval is tested first; any result that is neither approved, cancelled nor in
                // progress becomes Declined.
                when {
                    result.transApproved ->
                        return Outcome.Approved(result, poll)
                    result.transCancelled ->
                        return Outcome.Cancelled
                    !result.inProgress -> {
                        // The first non-null of errorText, then responseCode, is used as the
                        // message; if both are null, the fixed text is used.
                        val err = result.errorText ?: result.responseCode ?: "Payment declined"
                        return Outcome.Declined(err)
                    }
                    else -> {
                        val prompt = result.customerPrompt?.trim()?.takeIf { it.isNotEmpty() }
                        // Only changes are reported, including a change from text back to null.
                        if (prompt != lastPrompt) {
                            lastPrompt = prompt
                            onUiStatus(
                                UiStatus(
                                    phase = context.getString(R.string.weblink_waiting_card),
                                    terminalPrompt = prompt,
                                ),
                            )
                        }
                    }
                }
            }

            // Reached only when the deadline passes while the result still shows in progress.
            Log.w(TAG, "poll timeout uti=$uti last=${lastResult?.rawSummary}")
            Outcome.Failed("Payment timed out")
        } catch (e: WebLinkException) {
            Log.e(TAG, "WebLink error: ${e.message}")
            Outcome.Failed(e.message ?: "WebLink error")
        } catch (e: Exception) {
            Log.e(TAG, "WebLink exception", e)
            Outcome.Failed(e.message ?: "WebLink error")
        } finally {
            // Runs on every exit, including the early returns inside try.
            checkoutInProgress = false
            cancelRequested = false
        }
    }
}
