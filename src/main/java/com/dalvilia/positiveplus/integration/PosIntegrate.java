/*
 * Hands transaction, query, cancel and report requests to the package named by
 * positivePlusPackageName as explicit intents, each carrying the caller's argument map under
 * "args". startPositivePlus launches that app and records the caller's package and return activity
 * in static fields. Every later request copies those fields into its "packageName" and
 * "activityName" extras, so replies go to whatever target was last stored. Transaction, query and
 * report requests pass through sendStartActivityRequest, which turns them into an ACTION_MAIN
 * launch of the target's ServiceActivity. Cancel is sent as a broadcast instead.
 */
package com.dalvilia.positiveplus.integration;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dalvilia.positiveplus.integration.common.entities.CONFIG_TYPE;

import java.util.HashMap;

public class PosIntegrate {

    /**
     * Static, so shared by every instance; both stay as initialised until startPositivePlus runs
     * with a non-null returnActivityName, and requests sent before that carry these initial values
     * as their reply target.
     */
    private static String _packageName = "";
    private static String _returnActivityName = "";

    /**
     * Start PositivePlus with these parameters.
     * @param packageName your package name
     * @param returnActivityName (You should implement to receive results from POS+)
     */
    public void startPositivePlus(Context context, String packageName, String returnActivityName) throws ActivityNotFoundException, IllegalArgumentException {
        // A null result means the package manager found no launch activity for the target package;
        // the method then throws before putting extras, storing state or starting anything.
        Intent i = context.getPackageManager().getLaunchIntentForPackage(positivePlusPackageName);
        if (i == null) {
            throw new ActivityNotFoundException(positivePlusPackageName + " not installed");
        }
        i.putExtra("packageName", packageName);
        int currentAPIVersion = android.os.Build.VERSION.SDK_INT;
        // On API 29 (Q) and above a null returnActivityName is rejected before anything is stored
        // or launched; below 29 null is allowed and leaves any previously stored reply target in
        // place.
        if (currentAPIVersion >= Build.VERSION_CODES.Q && returnActivityName == null) {
            throw new IllegalArgumentException("returnActivityName is required applications running on API 29 or higher.");
        }
        if (returnActivityName != null) {
            _returnActivityName = returnActivityName;
            _packageName = packageName;
        }
        context.startActivity(i);
    }

    public static String getVersion(Context context) {
        return "2.1.0";
    }

    public static final String ACTION_TRANSACTION = "com.dalvilia.positiveplus.common.api.ACTION_TRANSACTION";
    public static final String ACTION_REPORT = "com.dalvilia.positiveplus.common.api.ACTION_REPORT";
    public static final String ACTION_QUERY = "com.dalvilia.positiveplus.common.api.ACTION_QUERY";
    public static final String ACTION_CANCEL = "com.dalvilia.positiveplus.common.api.ACTION_CANCEL";
    private static final String positivePlusPackageName = "com.dalvilia.positiveplus";
    private static final String TAG = PosIntegrate.class.getSimpleName();


    /**
     * Execute Financial transaction request.
     * @param props use key names from: CONFIG_TYPE
     */
    public void executeTransaction(Context appContext, String transName, HashMap<String, String> props) {
        // props must not be null, because toString is called on it for logging before the intent
        // is built.
        Log.i(TAG, "Executing Transaction [" + transName + "], with args: " + props.toString());
        Intent i = new Intent();
        i.setAction(ACTION_TRANSACTION);
        i.putExtra("TransactionType", transName);
        i.setPackage(positivePlusPackageName);
        i.putExtra("args", props);
        // The reply target is read from the static fields at call time, so it reflects the most
        // recent successful startPositivePlus call.
        i.putExtra("activityName", _returnActivityName);
        i.putExtra("packageName", _packageName);
        sendStartActivityRequest(appContext, i);
    }

    /*
  * Execute Query transaction
   */
    public void queryTransaction(Context appContext, HashMap<String, String> props) {
        Log.i(TAG, "Executing Query transaction");
        // Same shape as a transaction request but with no "TransactionType" extra.
        Intent i = new Intent();
        i.setAction(ACTION_QUERY);
        i.setPackage(positivePlusPackageName);
        i.putExtra("args", props);
        i.putExtra("activityName", _returnActivityName);
        i.putExtra("packageName", _packageName);
        sendStartActivityRequest(appContext, i);
    }

    /*
  * Execute Cancel transaction using broadcast method
   */
    public void cancelTransaction(Context appContext, HashMap<String, String> props) {
        Log.i(TAG, "Executing Cancel transaction");
        Intent i = new Intent();
        i.setAction(ACTION_CANCEL);
        i.putExtra("args", props);
        i.putExtra("activityName", _returnActivityName);
        i.putExtra("packageName", _packageName);
        i.setPackage(positivePlusPackageName);
        // A broadcast rather than an activity start, so cancel skips sendStartActivityRequest,
        // keeps ACTION_CANCEL as its real action and gets no "action" extra.
        appContext.sendBroadcast(i);
    }

    /**
     * Builds the argument map keyed by enum constant names; for example ("X", true) yields
     * {CT_REPORT_TYPE=X, CT_DISABLEPRINTING=true}, the flag stored as the string from
     * Boolean.toString.
     */
    public void executeReportWrapper(final Context appContext, String reportType, boolean disablePrinting) {
        HashMap<String, String> config = new HashMap<>();
        config.put(CONFIG_TYPE.CT_REPORT_TYPE.name(), reportType);
        config.put(CONFIG_TYPE.CT_DISABLEPRINTING.name(), Boolean.toString(disablePrinting));
        executeReport(appContext, config);
    }

    /**
     * Same as the three-argument form, with CT_ISAMEX added as "true" or "false".
     */
    public void executeReportWrapper(final Context appContext, String reportType, boolean disablePrinting, boolean isAmex) {
        HashMap<String, String> config = new HashMap<>();
        config.put(CONFIG_TYPE.CT_REPORT_TYPE.name(), reportType);
        config.put(CONFIG_TYPE.CT_DISABLEPRINTING.name(), Boolean.toString(disablePrinting));
        config.put(CONFIG_TYPE.CT_ISAMEX.name(), Boolean.toString(isAmex));
        executeReport(appContext, config);
    }

    /**
     * Execute Report request.
     * @param props use key names from: CONFIG_TYPE
     */
    public void executeReport(Context appContext, HashMap<String, String> props) {
        Log.i(TAG, "Executing Report: [], args: " + props.toString());
        Intent i = new Intent();
        i.setAction(ACTION_REPORT);
        i.putExtra("args", props);
        i.setPackage(positivePlusPackageName);
        i.putExtra("activityName", _returnActivityName);
        i.putExtra("packageName", _packageName);
        sendStartActivityRequest(appContext, i);
    }

    /**
     * Starts the PositivePlus service activity, carrying the original action as an extra.
     */
    private void sendStartActivityRequest(Context appContext, Intent i) {
        // Must come before setAction: the caller's action (for example ACTION_REPORT) is copied
        // into the "action" extra here and would be lost once the action is overwritten with
        // ACTION_MAIN.
        i.putExtra("action", i.getAction());
        i.setAction(Intent.ACTION_MAIN);
        // The explicit component sends transaction, query and report requests to the same
        // activity, so they differ only by the "action" extra and their other extras.
        i.setClassName(positivePlusPackageName, "com.dalvilia.positiveplus.servicelib.ServiceActivity");
        i.putExtra("activityName", _returnActivityName);
        appContext.startActivity(i);
    }


}
