/*
 * Receives POSitive Plus callbacks, turns status, result and error maps into typed values through
 * PositivePlusBridge, and hands them to PositivePlusController. History and reconciliation reports
 * are logged and dropped. On start, and after a result or error that arrives during an active
 * checkout, MainActivity is brought back to the front.
 */
package com.veltevel.data.positiveplus

import android.content.Context
import android.content.Intent
import android.util.Log
import com.veltevel.MainActivity
import com.dalvilia.positiveplus.integration.receiver.ServiceHandler

/**
 * Receives POSitive Plus callbacks and forwards them to the controllers.
 */
class PositivePlusServiceHandler : ServiceHandler() {

    override fun onPositivePlusStart(context: Context, intent: Intent?) {
        Log.i(TAG, "POSitive Plus started / Ready")
        bringMainToFront(context)
    }

    override fun handleHistoryReportData(context: Context, arrayListMap: ArrayList<HashMap<String, Any>>) {
        Log.d(TAG, "Ignoring history report (${arrayListMap.size} rows)")
    }

    override fun handleTransactionStatusEventData(
        context: Context,
        transType: HashMap<String, Any>,
        transactionProgressStatusMap: HashMap<String, Any>,
    ) {
        val status = PositivePlusBridge.statusLabel(transactionProgressStatusMap)
        Log.d(TAG, "Status event: $status")
        PositivePlusController.dispatchStatusEvent(status)
    }

    override fun handleTransactionResultData(context: Context, positiveTransResultMap: HashMap<String, Any>) {
        // Reads the checkout flag before dispatching, so the decision to refocus MainActivity
        // rests on the state when the result arrived, not on any change the controller makes while
        // handling it.
        val wasCheckout = PositivePlusCheckoutController.isCheckoutActive()
        val result = PositivePlusBridge.parseTransactionResult(positiveTransResultMap)
        // rememberUti is called only when the parsed result carries a UTI.
        result.uti?.let { PositivePlusController.rememberUti(it) }
        Log.i(TAG, "Transaction result: ${result.rawSummary}")
        PositivePlusController.dispatchTransactionResult(result)
        if (wasCheckout) {
            bringMainToFront(context)
        }
    }

    override fun handleReconReportData(context: Context, reconciliationReportDataMap: HashMap<String, Any>) {
        Log.d(TAG, "Ignoring recon report")
    }

    override fun handleErrorResponse(context: Context, errorResponseMap: HashMap<String, Any>) {
        val wasCheckout = PositivePlusCheckoutController.isCheckoutActive()
        val (code, message) = PositivePlusBridge.parseError(errorResponseMap)
        Log.w(TAG, "Error [$code]: $message")
        PositivePlusController.dispatchError(code, message)
        if (wasCheckout) {
            bringMainToFront(context)
        }
    }

    private fun bringMainToFront(context: Context) {
        // The context here need not be an Activity, so NEW_TASK is needed. REORDER_TO_FRONT and
        // SINGLE_TOP bring forward an existing MainActivity instead of stacking a new one.
        val launch = Intent(context, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        }
        // Failures to launch are logged and swallowed, so the callback still returns normally.
        runCatching { context.startActivity(launch) }.onFailure { e ->
            Log.w(TAG, "Could not bring MainActivity to front", e)
        }
    }

    companion object {
        private const val TAG = "PositivePlusHandler"
    }
}
