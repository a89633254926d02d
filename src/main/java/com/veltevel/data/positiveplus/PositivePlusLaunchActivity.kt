/*
 * Short-lived Activity that receives POSitive Plus responses as intents. It picks a route from the
 * "action" extra, or from the intent action when that extra is missing, passes the intent with the
 * application context to a PositivePlusServiceHandler, and then closes itself.
 */
package com.veltevel.data.positiveplus

import android.app.Activity
import android.os.Bundle
import android.util.Log

/** Receives POSitive Plus ready and return responses and routes them to the service handler. */
class PositivePlusLaunchActivity : Activity() {

    /**
     * A fresh handler comes with each activity instance, so it holds no state between deliveries.
     */
    private val handler = PositivePlusServiceHandler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no intent there is nothing to route, so the activity closes at once.
        val intent = intent ?: run {
            finish()
            return
        }
        // A blank extra counts as missing, so the route falls back to the intent action.
        val action = intent.getStringExtra("action")?.takeIf { it.isNotBlank() }
            ?: intent.action
        Log.d(TAG, "onCreate action=${intent.action} extraAction=${intent.getStringExtra("action")} route=$action")

        // Each known route is sent to its own handler method; an unknown route is only logged.
        val handled = when (action) {
            "com.dalvilia.positiveplus.integration.Ready" -> {
                handler.onPositivePlusStart(applicationContext, intent)
                true
            }

            "com.dalvilia.positiveplus.integration.TRANSACTION_RESULT_RESPONSE" -> {
                handler.onTransactionResultEvent(applicationContext, intent)
                true
            }

            "com.dalvilia.positiveplus.integration.TRANSACTION_STATUS_RESPONSE" -> {
                handler.onTransactionStatusEvent(applicationContext, intent)
                true
            }

            "com.dalvilia.positiveplus.integration.ERROR_RESPONSE" -> {
                handler.onErrorResponse(applicationContext, intent)
                true
            }

            "com.dalvilia.positiveplus.integration.RECON_REPORT_RESPONSE" -> {
                handler.onReconReportResponse(applicationContext, intent)
                true
            }

            "com.dalvilia.positiveplus.integration.HISTORY_REPORT_RESPONSE" -> {
                handler.onHistoryReportResponse(applicationContext, intent)
                true
            }

            else -> false
        }

        if (!handled) {
            Log.w(TAG, "Unhandled return action route=$action")
        }
        // Runs on every path, handled or not, so each delivery ends the activity.
        finish()
    }

    companion object {
        private const val TAG = "PositivePlusLaunch"
    }
}
