/*
 * Static entry points for requesting card transactions from a separate payment service. Each
 * request method checks its arguments, builds a PositiveTransEvent tagged with this app's package
 * name, and hands it to the Messages singleton's sendTransactionRequest. A true return only means
 * the request was sent. The outcome comes back later as an Intent, which unpackResult turns into a
 * PositiveTransResult. unpackResult accepts only results that carry this app's package name.
 */
package com.brivaro.libpositive;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivaro.libpositive.events.PositiveEvent;
import com.brivaro.libpositive.events.PositiveTransEvent;
import com.brivaro.libpositive.messages.Messages;
import com.brivaro.libpositive.wrappers.PositiveTransResult;

import java.util.HashMap;

public class PositiveLib {
    /**
     * Sent as the UTI by queryLastTrans, which asks for the most recent transaction rather than a
     * specific one.
     */
    public static final String QUERY_LAST_TRANSCATION_UTI = "LLLLLLLL-LLLL-LLLL-LLLL-LLLLLLLLLLLL";
    private static final String TAG = "com.brivaro.positivesvc.lib";
    public static final String TRANSACTION_TYPE_CARD_AUTH = "CardAuthAuto";
    public static final String TRANSACTION_TYPE_CARD_SETTLEMENT = "CardSettlementAuto";
    public static final String TRANSACTION_TYPE_CASHBACK = "CashbackAuto";
    public static final String TRANSACTION_TYPE_REFUND = "RefundAuto";
    public static final String TRANSACTION_TYPE_REVERSAL = "ReversalAuto";
    public static final String TRANSACTION_TYPE_SALE = "SaleAuto";

    /**
     * Returns false without sending anything if the context is null, the amount is negative or the
     * type is not accepted. Otherwise it sends a RUN_TRANS request and returns true.
     */
    public static boolean runTrans(Context context, int amountTrans, String transType, HashMap<String, String> initParam) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        } else if (amountTrans < 0) {
            Log.i(TAG, "Invalid amount");
            return false;
        } else if (transType.length() < 0 || !(transType.equals(TRANSACTION_TYPE_SALE) || transType.equals(TRANSACTION_TYPE_REFUND) || transType.equals(TRANSACTION_TYPE_CARD_AUTH) || transType.equals(TRANSACTION_TYPE_CARD_SETTLEMENT))) {
            Log.i(TAG, "Invalid transType");
            return false;
        } else {
            String tid = "";
            String mid = "";
            String app_name = "";
            String departmetId = "";
            String userId = "";
            String userPwd = "";
            String reference = "";
            // HashMap.get returns null for a missing key, so absent entries reach the event as
            // null. Only the reference is later replaced with an empty string when null.
            if (initParam != null) {
                tid = initParam.get("TID");
                mid = initParam.get("MID");
                app_name = initParam.get("APPNAME");
                departmetId = initParam.get("DEPARTMETID");
                userId = initParam.get("USERID");
                userPwd = initParam.get("USERPWD");
                reference = initParam.get("REFERENCE");
            }
            // The receipt number is 0 for a new transaction; runReversal is where a real receipt
            // number is supplied.
            PositiveTransEvent event = new PositiveTransEvent(PositiveEvent.EventType.RUN_TRANS, true, amountTrans, transType, 0, context.getApplicationInfo().packageName, tid, mid, app_name);
            event.setDepartmentId(departmetId);
            event.setUserId(userId);
            event.setUserPwd(userPwd);
            // The reference is upper-cased before sending, so "ab12" is sent as "AB12".
            event.setReference(reference != null ? reference.toUpperCase() : "");
            // True means the request was dispatched, not that it was approved; approval is read
            // later via unpackResult.
            Messages.getInstance().sendTransactionRequest(context, event);
            return true;
        }
    }

    public static boolean runTrans(Context context, int amountTrans, String transType) {
        return runTrans(context, amountTrans, transType, (HashMap) null);
    }

    public static boolean cancelTrans(Context context) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }
        // A cancel request carries no amount, type or terminal data, only the caller's package
        // name.
        Messages.getInstance().sendTransactionRequest(context, new PositiveTransEvent(PositiveEvent.EventType.CANCEL_TRANS, false, 0, "", 0, context.getApplicationInfo().packageName, "", "", ""));
        return true;
    }

    /**
     * The UTI is passed through without checking, so null is forwarded as is.
     */
    public static boolean queryTrans(Context context, String uti) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }
        PositiveTransEvent event = new PositiveTransEvent(PositiveEvent.EventType.QUERY_TRANS);
        event.setOriginatingAppName(context.getApplicationInfo().packageName);
        event.setUti(uti);
        Messages.getInstance().sendTransactionRequest(context, event);
        return true;
    }

    public static boolean runReversal(Context context, int originalAmountTrans, int recieptNumber, String uti, boolean disablePrinting, boolean silentTrans) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        } else if (originalAmountTrans < 0) {
            Log.i(TAG, "Invalid amount");
            return false;
        } else {
            // When silentTrans is true the event type is RUN_TRANS_SILENT instead of RUN_TRANS.
            // The transaction type is always the reversal type.
            PositiveTransEvent event = new PositiveTransEvent(silentTrans ? PositiveEvent.EventType.RUN_TRANS_SILENT : PositiveEvent.EventType.RUN_TRANS, true, originalAmountTrans, TRANSACTION_TYPE_REVERSAL, recieptNumber, context.getApplicationInfo().packageName, "", "", "");
            event.setDisablePrinting(disablePrinting);
            // A null UTI leaves the event's UTI unset, so the reversal is identified by the
            // receipt number alone.
            if (uti != null) {
                event.setUti(uti);
            }
            Messages.getInstance().sendTransactionRequest(context, event);
            return true;
        }
    }

    /**
     * Reverses by receipt number with printing enabled and a normal, non-silent run; a negative
     * receipt number is rejected.
     */
    public static boolean runReversal(Context context, int originalAmountTrans, int receiptNumber) {
        if (receiptNumber < 0) {
            Log.i(TAG, "Invalid receipt number");
            return false;
        }
        return runReversal(context, originalAmountTrans, receiptNumber, (String) null, false, false);
    }

    /**
     * Reverses by UTI, passing receipt number 0; a null UTI is rejected.
     */
    public static boolean runReversal(Context context, int originalAmountTrans, String uti, boolean disablePrinting, boolean silentTrans) {
        if (uti == null || uti.length() < 0) {
            Log.i(TAG, "Invalid receipt UTI");
            return false;
        }
        return runReversal(context, originalAmountTrans, 0, uti, disablePrinting, silentTrans);
    }

    public static PositiveTransResult unpackResult(Context context, Intent intent) {
        try {
            // Broadcasts with any other action are ignored by returning null.
            if (!"com.brivaro.TRANSACTION_RESULT".equals(intent.getAction())) {
                return null;
            }
            PositiveTransEvent event = intent.getExtras().getParcelable("ServiceEvent");
            // Results whose originating app is not this package are dropped, so a result meant for
            // another app is never unpacked here.
            if (event.getOriginatingAppName() == null || !event.getOriginatingAppName().equals(context.getApplicationInfo().packageName)) {
                return null;
            }
            PositiveTransResult transResult = new PositiveTransResult();
            // The event amount is cast to int before it is stored.
            transResult.setAmountTrans((int) event.getAmount());
            transResult.setTransType(event.getTransType());
            // Missing extras fall back to defaults: not approved, and receipt number 0.
            transResult.setTransApproved(intent.getBooleanExtra("Approved", false));
            transResult.setReceiptNumber(intent.getIntExtra("ReceiptNumber", 0));
            transResult.setRetrievalReferenceNumber(intent.getStringExtra("RRN"));
            Log.i(TAG, transResult.getTransType() + "(" + transResult.getAmountTrans() + ") Result: " + (transResult.isTransApproved() ? "Approved" : "Declined") + " RRN:" + transResult.getRetrievalReferenceNumber() + " receipt number:" + transResult.getReceiptNumber());
            return transResult;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean queryLastTrans(Context context) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }
        PositiveTransEvent event = new PositiveTransEvent(PositiveEvent.EventType.QUERY_TRANS);
        event.setOriginatingAppName(context.getApplicationInfo().packageName);
        event.setUti(QUERY_LAST_TRANSCATION_UTI);
        Messages.getInstance().sendTransactionRequest(context, event);
        return true;
    }

    public static String getVersion() {
        return "1.0.0";
    }
}
