/*
 * Receives the POSitive App2App broadcasts, uses PositiveApp2AppBridge to tell transaction results
 * from status events and forwards both through PositiveApp2AppController to its listeners. A
 * transaction result skips report types, is unpacked, is either reported as not found or has its
 * UTI remembered and is dispatched. After that the app screen is raised: MainActivity while a
 * checkout is active, otherwise the App2App screen if a dev listener is registered.
 */
package com.veltevel.data.positive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.veltevel.MainActivity
import com.veltevel.PositiveApp2AppActivity

/**
 * App2App status and transaction-result callbacks from the POSitive SDK.
 */
class PositiveLaunchReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) {
            Log.d(TAG, "Receiver intent is null")
            return
        }
        // orEmpty is used only so the log lines never show null.
        val action = intent.action.orEmpty()
        Log.d(TAG, "onReceive action=$action")
        when {
            PositiveApp2AppBridge.isTransactionResultIntent(intent) ->
                handleTransactionResult(context, intent)
            PositiveApp2AppBridge.isStatusEventIntent(intent) ->
                PositiveApp2AppBridge.readStatusEvent(intent)?.let { eventType ->
                    Log.d(TAG, "Status event $eventType")
                    PositiveApp2AppController.dispatchStatusEvent(eventType)
                }
            else -> Log.d(TAG, "Ignoring unhandled action=$action")
        }
    }

    private fun handleTransactionResult(context: Context, intent: Intent) {
        // Report and history-report results return here before unpacking, so they never reach any
        // listener.
        when (intent.getStringExtra("ReceiverResultType")) {
            "Reports", "History Reports" -> {
                Log.d(TAG, "Ignoring report result type=${intent.getStringExtra("ReceiverResultType")}")
                return
            }
        }

        // When unpacking yields null nothing is dispatched and no screen is raised.
        val result = PositiveApp2AppBridge.unpackResult(context, intent) ?: return
        // Read straight from the intent with a false default, so a missing extra counts as not
        // found; listeners get both a status event and the not-found callback.
        if (!intent.getBooleanExtra("TransResponse", false)) {
            Log.i(TAG, "Transaction not found")
            PositiveApp2AppController.dispatchStatusEvent("Transaction not found")
            PositiveApp2AppController.dispatchTransactionNotFound()
            return
        }

        // The UTI is remembered before dispatch, and only when the result has one.
        result.uti?.let { PositiveApp2AppController.rememberUti(it) }
        PositiveApp2AppController.dispatchTransactionResult(result)

        // Read after dispatch, so it reflects whatever the dispatch already changed in the
        // checkout state.
        if (PositiveCheckoutController.isCheckoutActive) {
            bringMainActivityToFront(context)
        } else if (PositiveApp2AppController.hasDevListener()) {
            bringDevScreenToFront(context)
        }
    }

    private fun bringMainActivityToFront(context: Context) {
        // NEW_TASK lets a non-activity context start the activity; REORDER_TO_FRONT brings an
        // existing instance forward.
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            )
        }
        // A failed start is logged rather than thrown out of the receiver.
        runCatching { context.startActivity(intent) }
            .onFailure { Log.w(TAG, "Could not bring MainActivity to front", it) }
    }

    private fun bringDevScreenToFront(context: Context) {
        // SINGLE_TOP reuses the screen when it is already on top instead of stacking a copy.
        val intent = Intent(context, PositiveApp2AppActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        }
        runCatching { context.startActivity(intent) }
            .onFailure { Log.w(TAG, "Could not bring PositiveApp2AppActivity to front", it) }
    }

    companion object {
        private const val TAG = "PositiveLaunchReceiver"
    }
}
