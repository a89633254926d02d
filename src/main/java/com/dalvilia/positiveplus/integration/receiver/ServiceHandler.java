/*
 * Turns response intents into typed data. Each concrete on… method reads the "result" extra (and
 * "transType" for status events) from the intent's extras, casts it to a HashMap, or for history
 * reports to an ArrayList of HashMaps, and passes it to the abstract handle… method a subclass
 * implements. onPositivePlusStart stays abstract and gets the raw intent.
 */
package com.dalvilia.positiveplus.integration.receiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ServiceHandler {

    public abstract void handleTransactionStatusEventData(Context context, HashMap<String, Object> transType,
                                                          HashMap<String, Object> transactionData);

    public abstract void handleTransactionResultData(Context context, HashMap<String, Object> transactionResultData);

    public abstract void handleReconReportData(Context context, HashMap<String, Object> reconReportData);

    public abstract void handleErrorResponse(Context context, HashMap<String, Object> errorResponseData);

    public abstract void handleHistoryReportData(Context context, ArrayList<HashMap<String, Object>> historyReportData);

    public abstract void onPositivePlusStart(Context context, Intent intent);

    public void onErrorResponse(Context context, Intent intent) {
        // The intent must carry extras for getExtras() to be usable; an absent "result" key yields
        // null, which is passed on as is, and a value that is not a HashMap throws
        // ClassCastException at this cast.
        HashMap<String, Object> td = (HashMap<String, Object>) intent.getExtras().get("result");
        handleErrorResponse(context, td);
    }

    public void onHistoryReportResponse(Context context, Intent intent) {
        // History is the only response whose payload is a list rather than a single map.
        ArrayList<HashMap<String, Object>> td = (ArrayList<HashMap<String, Object>>) intent.getExtras().get("result");
        handleHistoryReportData(context, td);
    }

    public void onTransactionStatusEvent(Context context, Intent intent) {
        HashMap<String, Object> td = (HashMap<String, Object>) intent.getExtras().get("result");
        // Argument order differs from the extra reading order: transType goes first and result
        // second, matching handleTransactionStatusEventData's parameters.
        HashMap<String, Object> transid = (HashMap<String, Object>) intent.getExtras().get("transType");
        handleTransactionStatusEventData(context, transid, td);
    }

    public void onTransactionResultEvent(Context context, Intent intent) {
        HashMap<String, Object> td = (HashMap<String, Object>) intent.getExtras().get("result");
        handleTransactionResultData(context, td);
    }

    public void onReconReportResponse(Context context, Intent intent) {
        HashMap<String, Object> td = (HashMap<String, Object>) intent.getExtras().get("result");
        handleReconReportData(context, td);
    }
}
