/*
 * Connects app code to a PaymentEngine for card sales and refunds, and turns the engine's JSON
 * events into KineticSaleResult values delivered on the main thread. A start method logs and opens
 * a trace session, marks a transaction in flight, builds a Sale or Refund with the amount in
 * pence, and registers three callbacks on it. Status events are reduced to a text string and
 * posted to the main thread. Completion and error events both go to a finish-once helper guarded
 * by a per-transaction AtomicBoolean, which ends the in-flight mark, clears engine listeners,
 * calls KineticFlintLauncher.bringToFront, and then closes the trace session and reports the
 * result. parseTxnCompletedEvent decides approval, cancellation and the user-facing message from
 * the completion JSON.
 */
package com.veltevel.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.veltevel.data.agent.PaymentAgentJson
import com.veltevel.data.kinetic.KineticFlintLauncher
import com.veltevel.data.kinetic.KineticSaleInFlight
import com.veltevel.data.kinetic.KineticTransaction
import com.veltevel.data.kinetic.PaymentEngine
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.PaymentTraceLogger
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class KineticIntentService(private val context: Context) {

    /**
     * Posts the block to the main looper's queue, so it runs later on the UI thread rather than
     * inline on whatever thread delivered the engine event; blocks posted here run in the order
     * they were queued.
     */
    private fun runOnMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * Ends the in-flight transaction and clears the engine's listeners, if an engine is given.
     */
    fun unregisterReceiver(engine: PaymentEngine?) {
        KineticSaleInFlight.end()
        engine?.clearListeners()
        // Records whether an engine was given, so a trace shows whether listeners were cleared or
        // only the in-flight mark was ended.
        PaymentTraceLogger.logJsonEvent(
            context,
            source = "KineticIntentService.unregisterReceiver",
            kind = "STATE",
            payload = JSONObject().put("cleared", engine != null)
        )
    }

    /**
     * Runs one card sale with amountPence passed unchanged as the transaction amount (for example
     * 1250 pence). txnId is used only for logs and traces. onComplete receives one result, from
     * whichever of the completion or error events arrives first, while onStatusChanged may fire
     * many times before that.
     */
    fun startSaleWithCallbacks(
        engine: PaymentEngine,
        amountPence: Int,
        txnId: String,
        onStatusChanged: (String) -> Unit,
        onComplete: (KineticSaleResult) -> Unit,
        @Suppress("UNUSED_PARAMETER") onTimeout: () -> Unit
    ) {
        ComponentLogger.log(context, ComponentLogger.Component.Payments, "Start sale: txnId=$txnId amountPence=$amountPence")
        PaymentTraceLogger.startSession(context, txnId, amountPence, "KineticIntentService.startSaleWithCallbacks")
        // Marks a transaction in flight before the engine is touched; the first call into
        // finishSaleOnce, or unregisterReceiver, calls end to clear it.
        KineticSaleInFlight.begin()
        val sale = KineticTransaction.Sale().apply { amount = amountPence }
        PaymentTraceLogger.logJsonEvent(
            context,
            source = "KineticIntentService.startSaleWithCallbacks",
            kind = "TXN_PREPARED",
            payload = JSONObject()
                .put("txn_id", txnId)
                .put("kinetic_transaction_id", sale.id)
                .put("amount_pence", amountPence)
        )
        // Created fresh for each sale and captured by both onCompleted and onError, so it guards
        // only this transaction; a later sale gets its own flag.
        val finished = AtomicBoolean(false)

        // A status event is shown as its "details" text, or as the whole JSON when that key is
        // absent; for example, {"details":"Insert card"} gives "Insert card".
        sale.start(
            engine = engine,
            onStatusChanged = { event ->
                val status = event.optString("details", event.toString())
                ComponentLogger.log(context, ComponentLogger.Component.Payments, "Status: $status")
                PaymentTraceLogger.logJsonEvent(context, "KineticIntentService.onStatusChanged", "STATUS_EVENT", event)
                runOnMain { onStatusChanged(status) }
            },
            onCompleted = { event ->
                val result = parseTxnCompletedEvent(event, txnId)
                ComponentLogger.log(context, ComponentLogger.Component.Payments, "Completed: success=${result.success} message=${result.message}")
                PaymentTraceLogger.logJsonEvent(context, "KineticIntentService.onCompleted", "COMPLETED_EVENT", event)
                finishSaleOnce(finished, txnId, engine, onComplete, result, "KineticIntentService.onCompleted")
            },
            onError = { result ->
                val message = result.optString("message", result.toString())
                ComponentLogger.log(context, ComponentLogger.Component.Payments, "Error: $message")
                PaymentTraceLogger.logJsonEvent(context, "KineticIntentService.onError", "ERROR_EVENT", result)
                finishSaleOnce(
                    finished = finished,
                    txnId = txnId,
                    engine = engine,
                    onComplete = onComplete,
                    result = KineticSaleResult(
                        success = false,
                        message = message,
                        rawEventJson = result.toString()
                    ),
                    source = "KineticIntentService.onError"
                )
            }
        )
    }

    // Delivers the first result only; later callbacks for the same transaction are logged and ignored.
    private fun finishSaleOnce(
        finished: AtomicBoolean,
        txnId: String,
        engine: PaymentEngine,
        onComplete: (KineticSaleResult) -> Unit,
        result: KineticSaleResult,
        source: String
    ) {
        // compareAndSet flips false to true atomically, so if completion and error both arrive,
        // even on different threads, only the first gets past this point. For example, onCompleted
        // followed by onError leaves onError logged as DUPLICATE_IGNORED, and onComplete is called
        // once.
        if (!finished.compareAndSet(false, true)) {
            ComponentLogger.log(context, ComponentLogger.Component.Payments, "Ignoring duplicate Kinetic $source for txnId=$txnId success=${result.success}")
            PaymentTraceLogger.logJsonEvent(
                context,
                source = "KineticIntentService.finishOnce",
                kind = "DUPLICATE_IGNORED",
                payload = JSONObject().put("txn_id", txnId).put("callback", source).put("success", result.success)
            )
            return
        }
        // Cleanup runs only for the winning callback and before the result is posted, so
        // clearListeners has already been called when the caller's onComplete runs.
        KineticSaleInFlight.end()
        engine.clearListeners()
        KineticFlintLauncher.bringToFront(context, "kinetic_txn_completed")
        // endSession and onComplete share one posted block, so the trace session is closed just
        // before the caller sees the result; a null message is written as "(none)".
        runOnMain {
            PaymentTraceLogger.endSession(context, source, "success=${result.success} message=${result.message ?: "(none)"}")
            onComplete(result)
        }
    }

    /**
     * Same flow as startSaleWithCallbacks but with a Refund transaction and refund-labelled logs,
     * using its own finished flag and finish helper.
     */
    fun startRefundWithCallbacks(
        engine: PaymentEngine,
        amountPence: Int,
        txnId: String,
        onStatusChanged: (String) -> Unit,
        onComplete: (KineticSaleResult) -> Unit,
        @Suppress("UNUSED_PARAMETER") onTimeout: () -> Unit
    ) {
        ComponentLogger.log(context, ComponentLogger.Component.Payments, "Start refund: txnId=$txnId amountPence=$amountPence")
        PaymentTraceLogger.startSession(context, txnId, amountPence, "KineticIntentService.startRefundWithCallbacks")
        KineticSaleInFlight.begin()
        val refund = KineticTransaction.Refund().apply { amount = amountPence }
        PaymentTraceLogger.logJsonEvent(
            context,
            source = "KineticIntentService.startRefundWithCallbacks",
            kind = "TXN_PREPARED",
            payload = JSONObject()
                .put("txn_id", txnId)
                .put("kinetic_transaction_id", refund.id)
                .put("amount_pence", amountPence)
        )
        // Per-refund flag shared by this refund's onCompleted and onError closures.
        val finished = AtomicBoolean(false)

        refund.start(
            engine = engine,
            onStatusChanged = { event ->
                val status = event.optString("details", event.toString())
                ComponentLogger.log(context, ComponentLogger.Component.Payments, "Refund status: $status")
                PaymentTraceLogger.logJsonEvent(context, "KineticIntentService.onStatusChanged", "STATUS_EVENT", event)
                runOnMain { onStatusChanged(status) }
            },
            onCompleted = { event ->
                val result = parseTxnCompletedEvent(event, txnId)
                ComponentLogger.log(context, ComponentLogger.Component.Payments, "Refund completed: success=${result.success} message=${result.message}")
                PaymentTraceLogger.logJsonEvent(context, "KineticIntentService.onCompleted", "COMPLETED_EVENT", event)
                finishRefundOnce(finished, txnId, engine, onComplete, result, "KineticIntentService.onCompleted")
            },
            onError = { result ->
                val message = result.optString("message", result.toString())
                ComponentLogger.log(context, ComponentLogger.Component.Payments, "Refund error: $message")
                PaymentTraceLogger.logJsonEvent(context, "KineticIntentService.onError", "ERROR_EVENT", result)
                finishRefundOnce(
                    finished = finished,
                    txnId = txnId,
                    engine = engine,
                    onComplete = onComplete,
                    result = KineticSaleResult(
                        success = false,
                        message = message,
                        rawEventJson = result.toString()
                    ),
                    source = "KineticIntentService.onError"
                )
            }
        )
    }

    // Delivers the first refund result only; later callbacks are logged and ignored.
    private fun finishRefundOnce(
        finished: AtomicBoolean,
        txnId: String,
        engine: PaymentEngine,
        onComplete: (KineticSaleResult) -> Unit,
        result: KineticSaleResult,
        source: String
    ) {
        // Same first-wins guard as finishSaleOnce. The duplicate trace also carries refund=true,
        // so refund and sale duplicates can be told apart even though both use the finishOnce
        // source.
        if (!finished.compareAndSet(false, true)) {
            ComponentLogger.log(context, ComponentLogger.Component.Payments, "Ignoring duplicate Kinetic refund $source for txnId=$txnId success=${result.success}")
            PaymentTraceLogger.logJsonEvent(
                context,
                source = "KineticIntentService.finishOnce",
                kind = "DUPLICATE_IGNORED",
                payload = JSONObject()
                    .put("txn_id", txnId)
                    .put("callback", source)
                    .put("refund", true)
                    .put("success", result.success)
            )
            return
        }
        KineticSaleInFlight.end()
        engine.clearListeners()
        KineticFlintLauncher.bringToFront(context, "kinetic_txn_completed")
        runOnMain {
            PaymentTraceLogger.endSession(context, source, "success=${result.success} message=${result.message ?: "(none)"}")
            onComplete(result)
        }
    }

    /**
     * Missing keys are read as empty strings, so every comparison below works on non-null text.
     */
    private fun parseTxnCompletedEvent(event: JSONObject, @Suppress("UNUSED_PARAMETER") txnId: String): KineticSaleResult {
        val result = event.optString("result", "")
        val status = event.optString("status", "")
        val resultCode = event.optString("result_code", "")

        // Any one approval signal is enough: {"result":"declined","status":"approved"} is a
        // success, while {"result_code":"05"} with no approved field is not. The comparisons are
        // exact and case-sensitive, so "APPROVED" does not count.
        val isSuccess = result == "approved" || status == "approved" || resultCode == "00"

        // The display text sits at online_response.response_text.display; if either object is
        // missing, the description becomes an empty string.
        val onlineResponse = event.optJSONObject("online_response")
        val responseText = onlineResponse?.optJSONObject("response_text")
        val statusDescription = responseText?.optString("display") ?: ""
        val hanDigest = extractHanDigest(event)

        // Cancellation is only considered for failures and matches "cancel" anywhere, ignoring
        // case, in result, status, the display text or a top-level message; for example, status
        // "user_cancelled" gives cancelled=true.
        val isCancelled = !isSuccess && (
            result.contains("cancel", ignoreCase = true) ||
            status.contains("cancel", ignoreCase = true) ||
            statusDescription.contains("cancel", ignoreCase = true) ||
            event.optString("message", "").contains("cancel", ignoreCase = true)
        )

        val message = when {
            // A failed transaction whose display text is only "Transaction Complete" would read as
            // a success, so that text is replaced by a cancelled or declined message; otherwise
            // any non-empty display text wins. Trace: success=false, display "Transaction
            // Complete" and message "Cancelled by user" give "Transaction cancelled".
            statusDescription.isNotEmpty() && !isSuccess && statusDescription.equals("Transaction Complete", ignoreCase = true) ->
                if (isCancelled) "Transaction cancelled" else "Transaction declined"
            statusDescription.isNotEmpty() -> statusDescription
            isSuccess -> "Transaction completed"
            isCancelled -> "Transaction cancelled"
            else -> "Transaction declined"
        }

        // result prefers the result field, then status, then null when both are empty; for
        // example, result "" and status "approved" gives "approved".
        return KineticSaleResult(
            success = isSuccess,
            message = message,
            result = result.ifEmpty { status.ifEmpty { null } },
            rawEventJson = event.toString(),
            hanDigest = hanDigest,
            cancelled = isCancelled
        )
    }

    /**
     * Delegates to PaymentAgentJson.extractHanDigest, and the value, which may be null, is stored
     * unchanged on the result.
     */
    private fun extractHanDigest(event: JSONObject): String? {
        return PaymentAgentJson.extractHanDigest(event)
    }

    /**
     * Prints whatever receipt the engine holds as its last one, with "merchant" as the copy type.
     */
    fun printMerchantReceipt(engine: PaymentEngine, @Suppress("UNUSED_PARAMETER") transactionId: String) {
        engine.printLastReceipt("merchant")
    }
}
