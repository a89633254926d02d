/*
 * Receives broadcasts whose action matches one of the six string constants below and forwards each
 * one, with its context and intent, to the matching callback of the ServiceHandler given at
 * construction. The handler is final, so one receiver instance always reports to the same handler.
 * Being abstract, the class is used through a subclass that passes that handler to this
 * constructor. An intent with any other action is logged and dropped, and no callback runs for it.
 */
package com.dalvilia.positiveplus.integration.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class APositivePlusLaunchReceiver extends BroadcastReceiver {

    public static final String RECON_REPORT_RESPONSE = "com.dalvilia.positiveplus.integration.RECON_REPORT_RESPONSE";
    public static final String TRANSACTION_RESULT_RESPONSE = "com.dalvilia.positiveplus.integration.TRANSACTION_RESULT_RESPONSE";
    public static final String TRANSACTION_STATUS_RESPONSE = "com.dalvilia.positiveplus.integration.TRANSACTION_STATUS_RESPONSE";
    public static final String ERROR_RESPONSE = "com.dalvilia.positiveplus.integration.ERROR_RESPONSE";
    public static final String HISTORY_REPORT_RESPONSE = "com.dalvilia.positiveplus.integration.HISTORY_REPORT_RESPONSE";
    public static final String ACTION_POS_PLUS_STARTED = "com.dalvilia.positiveplus.integration.Ready";

    private final ServiceHandler serviceHandler;
    private static final String TAG = APositivePlusLaunchReceiver.class.getSimpleName();

    public APositivePlusLaunchReceiver(ServiceHandler serviceHandler) {
        this.serviceHandler = serviceHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is logged and ignored, so no handler method is called.
        if (intent == null) {
            Log.e(TAG, "Receiver intent is null");
            return;
        }
        Log.i(TAG, "Received intent: " + intent.getAction());
        // Matching is by exact string equality on the action, and each case ends in break, so
        // exactly one callback runs per recognised intent.
        switch (intent.getAction()) {
            case ACTION_POS_PLUS_STARTED: {
                serviceHandler.onPositivePlusStart(context, intent);
            }
            break;
            case RECON_REPORT_RESPONSE: {
                serviceHandler.onReconReportResponse(context, intent);
            }
            break;
            case TRANSACTION_RESULT_RESPONSE: {
                serviceHandler.onTransactionResultEvent(context, intent);
            }
            break;
            case TRANSACTION_STATUS_RESPONSE: {
                serviceHandler.onTransactionStatusEvent(context, intent);
            }
            break;
            case ERROR_RESPONSE: {
                serviceHandler.onErrorResponse(context, intent);
            }
            break;
            case HISTORY_REPORT_RESPONSE: {
                serviceHandler.onHistoryReportResponse(context, intent);
            }
            break;
            // Intents with actions outside the six constants end here and reach no handler.
            default:
                Log.e(TAG, "Action unsupported.");
        }
    }
}
