/*
 * Builds Android intents for transaction, card acquisition, reprint, status, user, scheduling,
 * report, reboot and update messages, and delivers them, mostly as broadcasts. Callers reach it
 * through the single instance that getInstance creates on first use. All send methods except the
 * background restart and app update requests set an action and extras, then hand the intent to
 * sendBroadcastImpl. That method sends one explicit broadcast to each matching manifest receiver,
 * or one broadcast as given when none match. Methods that take an Intent from the caller change
 * that object in place. The app update path shares a directory's files through FileProvider URIs
 * and starts an activity.
 */
package com.brivaro.libpositive.messages;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.brivaro.libpositive.events.PositiveCardAcquisitionEvent;
import com.brivaro.libpositive.events.PositiveEvent;
import com.brivaro.libpositive.events.PositiveScheduledEvent;
import com.brivaro.libpositive.events.PositiveTransEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Messages implements IMessages
{
    private static final String TAG = "Messages";
    /**
     * Shared instance, typed as the interface so callers depend only on IMessages; it stays null
     * until the first getInstance call creates it.
     */
    private static IMessages instance;

    /**
     * Returns the same Messages object on every call after the first, creating it on demand when
     * the field is still null.
     */
    public static IMessages getInstance()
    {
        if (instance==null)
        {
            instance = new Messages();
        }

        return instance;
    }


    /**
     * Sends the intent explicitly to every broadcast receiver that resolves it.
     * If no broadcast receivers requesting the intent can be found then we then default to just sending the
     * broadcast intent
     * @param context
     * @param intent
     */
    private void sendBroadCastToMatchingReceivers(Context context, Intent intent)
    {
        // Records whether at least one explicit send happened; only this flag decides whether the
        // fallback broadcast below runs.
        boolean filteredBroadcastSent = false;
        PackageManager packageManager = context.getPackageManager();
        // queryBroadcastReceivers lists manifest-declared receivers whose filters match the
        // intent; receivers registered at runtime are not in this list, so they get the message
        // only when no manifest receiver matches and the fallback runs.
        List<ResolveInfo> resolves = packageManager.queryBroadcastReceivers(intent, 0);
        // send to each matching broadcast receiver
        for (ResolveInfo info: resolves)
        {
            // Each pass overwrites the component on the same intent object, so with 3 matches 3
            // explicit broadcasts go out, one per receiver, and the intent is left pointing at the
            // third receiver afterwards. Explicit targeting also reaches manifest receivers that
            // newer Android versions no longer wake for implicit broadcasts.
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            context.sendBroadcast(intent);
            filteredBroadcastSent = true;
        }

        // if we didn't find a match then send without filtering
        if (!filteredBroadcastSent) {
            // With zero matches the intent is sent once exactly as it arrived.
            context.sendBroadcast(intent);
        }
    }

    /**
     * Single delivery point for the broadcasting send methods, so a change to delivery here
     * applies to all of them except the background restart request, which calls sendBroadcast
     * itself.
     */
    private void sendBroadcastImpl(Context context, Intent intent)
    {
        sendBroadCastToMatchingReceivers(context, intent);
    }

    /**
     * Sends Transaction Update messages to POSITIVE
     *
     * @param context
     * @param intent
     */
    @Override
    public void sendTransactionAcknowledgeCreation(Context context, Intent intent)
    {
        // A null intent makes the call a silent no-op; otherwise the caller's intent, extras
        // included, is reused and only its action is overwritten.
        if (intent!=null)
        {
            intent.setAction("com.brivaro.TRANSACTION_ACK");
            Log.i(TAG,"Send Transaction Acknowledgement");

            sendBroadcastImpl(context,intent);
        }
    }

    /**
     * Sends User Delete / Create Message to POSITIVE
     *
     * @param context
     * @param userDelete
     * @param userId
     * @param username
     * @param password
     * @param isSupervisor
     */
    @Override
    public void sendUserRequest(Context context, boolean userDelete, String userId, String username, String password, boolean isSupervisor)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivaro.USER_ADMIN");
        // The two boolean flags are always present, even when false.
        intent.putExtra("UserSupervisor",isSupervisor);
        intent.putExtra("UserDelete",userDelete);

        // The three strings are added only when non-null and non-empty, so a receiver sees a
        // missing key rather than an empty or null value.
        if (userId!=null && userId.length() > 0)
            intent.putExtra("UserId",userId);

        if (username!=null && username.length() > 0)
            intent.putExtra("Username",username);

        if (password!=null && password.length() > 0)
            intent.putExtra("UserPassword",password);

        Log.i(TAG,"Send User Request");

        sendBroadcastImpl(context,intent);
    }

    /**
     * Sends a transaction request
     *
     * @param context
     * @param event
     * @param lastPreauthCode
     */
    @Override
    public void sendTransactionRequest(Context context, PositiveTransEvent event,  String languae, String lastPreauthCode, boolean useDataWedge)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivaro.TRANSACTION_REQUEST");
        // Only the event is always attached; the optional extras below are added case by case.
        intent.putExtra("ServiceEvent",event);

        // The accessibility flag is added only when true; when false the key is absent rather than
        // set to false.
        if (event.isAccessibilityMode()) {
            intent.putExtra("isAccessibilityMode", true);
        }
        // A null language leaves the languae key absent; the key is spelled exactly as written
        // here, so receivers must use that spelling.
        if (languae != null) {
            intent.putExtra("languae", languae);
        }

        if (lastPreauthCode!=null)
            intent.putExtra("lastPreauthCode",lastPreauthCode);
        // The useDataWedge argument travels under the key isAmex and is always present.
        intent.putExtra("isAmex", useDataWedge);

        // when the app is in the background or the device is in a low power state, request a recovery delay
        Log.e(TAG,"Send Transaction Request -> " + event.getType());
        // A 1000 ms recovery delay is requested when either check signals a possibly sleeping
        // device. Because of short-circuit evaluation, a background app skips the power check; a
        // foreground app with power saver on still gets the extra.
        if ( !isAppInForeground(context) || isDeviceInLowPowerState(context)) {
            Log.w(TAG,"sleepy device");
            intent.putExtra("com.brivaro.RECOVER_FROM_SLEEP_DELAY_MS",1000);
        }
        else {
            Log.w(TAG,"device shiny");
        }

        sendBroadcastImpl(context,intent);
    }

    /**
     * Looks for a running process whose name equals this package name and whose importance is
     * IMPORTANCE_FOREGROUND; a process named with a suffix such as package:remote does not match.
     */
    private boolean isAppInForeground(Context ctx)
    {
        boolean inForeground = false;
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // A null process list is treated as background, which in turn adds the recovery delay to
        // the transaction request.
        if (processes == null) {
            Log.w(TAG,"isAppInForeground false can't get process list");
            return inForeground;
        }
        String packageName = ctx.getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.processName.equals(packageName)) {
                inForeground = true;
                Log.w(TAG,"isAppInForeground true");
                return inForeground;
            }
        }
        Log.w(TAG,"isAppInForeground false");
        return inForeground;
    }

    private boolean isDeviceInLowPowerState(final Context ctx) {
        boolean isLowPowerState = false;
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Either device idle (Doze) or battery saver mode is enough to count as low power.
        if (pm.isDeviceIdleMode() || pm.isPowerSaveMode()) {
            isLowPowerState = true;
        }
        Log.w(TAG,"isDeviceInLowPowerState " + isLowPowerState);
        return isLowPowerState;
    }

    /**
     * Send Transaction Data request to POSITIVE
     *
     * @param context
     * @param event
     * @param lastPreauthCode
     */
    @Override
    public void sendTransactionRequest(Context context, PositiveTransEvent event, String languae, String lastPreauthCode)
    {
        // Defaults useDataWedge to false, so isAmex is always sent, as false, through this
        // overload.
        sendTransactionRequest(context,event,languae,lastPreauthCode, false);
    }

    @Override
    public void sendTransactionRequest(Context context, PositiveTransEvent event, String languae)
    {
        // Passes a null preauth code, so no lastPreauthCode extra is added.
        sendTransactionRequest(context,event,languae,null);
    }

    @Override
    public void sendTransactionRequest(Context context, PositiveTransEvent event)
    {
        // Shortest form: through the chain of overloads it ends with a null language, a null
        // preauth code and useDataWedge false.
        sendTransactionRequest(context,event,null);
    }

    /**
     * Sends Transaction Result data to POSITIVE
     *
     * @param context
     */
    @Override
    public void sendTransactionResults(Context context, Intent intent, boolean alternateAction)
    {
        if (intent!=null)
        {
            // The flag picks between two action strings; the intent and its extras are otherwise
            // sent unchanged.
            if (alternateAction)
                intent.setAction("eft.com.TRANSACTION_RESULT");
            else
                intent.setAction("com.brivaro.TRANSACTION_RESULT");

            sendBroadcastImpl(context,intent);
        }
    }


    /**
     * Sends a batch upload event to POSITIVE
     *
     * @param context
     */
    @Override
    public void sendBatchUploadRequest(Context context)
    {
        // Batch upload shares the generic EVENT action with the reboot, rec and start requests;
        // receivers tell them apart by the event type inside ServiceEvent.
        PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.BATCH_UPLOAD, true);
        Intent intent = new Intent();
        intent.setAction("com.brivaro.EVENT");
        intent.putExtra("ServiceEvent", event);

         Log.i(TAG,"Send Batch Upload Request");

        sendBroadcastImpl(context,intent);
    }

    /**
     * Sends a AutoReboot event to the controller
     *
     * @param context
     */
    @Override
    public void sendAutoRebootRequest(Context context) {
        PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.AUTO_REBOOT, true);
        Intent intent = new Intent();
        // Lets the broadcast reach apps in the stopped state (never launched or force-stopped);
        // the batch upload request does not add this flag.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("com.brivaro.EVENT");
        intent.putExtra("ServiceEvent", event);
        Log.i(TAG,"Send AutoReboot Request");
        sendBroadcastImpl(context,intent);
    }

    /**
     * Sends a AutoRec event to the controller
     *
     * @param context
     */
    @Override
    public void sendAutoRecRequest(Context context) {
        PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.AUTO_REC, true);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("com.brivaro.EVENT");
        intent.putExtra("ServiceEvent", event);
        Log.i(TAG,"Send AutoRec Request");
        sendBroadcastImpl(context,intent);
    }

    /**
     * Send an auto rec response
     * @param context
     */
    @Override
    public void sendAutoRecResponse(Context context)
    {
        // Carries no extras; the action alone is the message.
        Intent intent = new Intent();
        intent.setAction("com.brivaro.REC_PERFORMED");
        Log.i(TAG,"Send Auto rec Response");
        sendBroadcastImpl(context,intent);
    }


    /**
     * Sends a autostart event to the controller
     *
     * @param context
     */
    @Override
    public void sendAutoStartRequest(Context context)
    {
        PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.AUTO_START, true);
        Intent intent = new Intent();
        intent.setAction("com.brivaro.EVENT");
        intent.putExtra("ServiceEvent",event);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Log.i(TAG,"Send Auto Start Request");
        sendBroadcastImpl(context,intent);
    }

    /**
     * Sends a download event to the controller
     *
     * @param context
     * @param isForce
     */
    @Override
    public void sendDownloadRequest(Context context, boolean isForce)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivaro.APP_DOWNLOAD");
        intent.putExtra("isForce",isForce);
        Log.i(TAG,"Send Download Request");

        sendBroadcastImpl(context, intent);
    }

    /**
     * Sends restart event to the controller
     *
     * @param context
     */
    @Override
    public void sendBackgroundRestartRequest(Context context)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivaro.BACKGROUND_START_EVENT");
        // Bypasses receiver resolution: setPackage limits delivery to receivers in that one
        // package, and exactly one broadcast is sent whether or not any receiver matches.
        intent.setPackage("com.brivaro.positive");
        Log.i(TAG,"Send backgroundRestart Request");

        context.sendBroadcast(intent);
    }

    /**
     * Sends service start to the controller
     *
     * @param context
     */
    @Override
    public void sendServiceStartRequest(Context context)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivaro.SVC_START");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Log.i(TAG,"Send Service Start Request");

        sendBroadcastImpl(context, intent);
    }


    /**
     * Sends a scheduled event trigger to the controller
     *
     * @param context
     * @param event
     */
    @Override
    public void sendScheduledEventTrigger(Context context, PositiveScheduledEvent event)
    {
        Intent intent = new Intent();
        // Uses the scheduled event's own action string as the broadcast action and adds no extras,
        // so the trigger carries nothing but that action.
        intent.setAction(event.getAction());

        Log.i(TAG,"Send Schedule Event Trigger Request");

        sendBroadcastImpl(context, intent);
    }

    /**
     * Sends a request to schedule the given event
     */
    @Override
    public void sendScheduleEventRequest(Context context, PositiveScheduledEvent event)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivaro.SCHEDULED_EVENT");
        // The type is sent as its enum ordinal, so reordering constants in that enum changes the
        // number receivers decode.
        intent.putExtra("type",event.getType().ordinal());
        intent.putExtra("action",event.getAction());
        intent.putExtra("triggerTime",event.getTriggerTime());

        Log.i(TAG,"Send Schedule Event Request");

        sendBroadcastImpl(context, intent);
    }

    /**
     * Sends list of files contained within the specified directory path to the controller
     *
     * @param context
     * @param directoryPath
     */
    @Override
    public void sendAppUpdateRequest(Context context, String directoryPath)
    {
        // The app's package name doubles as the FileProvider authority, so a provider with that
        // exact authority must be declared or getUriForFile throws.
        String filesAuthority = context.getPackageName();

        sendFilesToActivity("com.brivaro.APP_UPDATE", context, filesAuthority,directoryPath ,"com.brivaro.eftinstaller", "com.brivaro.eftinstaller.MainActivity");
    }

    @Override
    public void sendPaxStoreUpdateRequest(Context context) {
        Log.i(TAG,"Send Pax Store Update Request");
        // The action is given through the constructor and no extras are attached.
        Intent intent = new Intent("com.paxmarket.ACTION_TO_DOWNLOAD_PARAMS");
        sendBroadcastImpl(context, intent);
    }

    /**
     * Sends a clear database event to the controller
     *
     * @param context
     */
    @Override
    public void sendClearDatabaseRequest(Context context)
    {
        PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.CLEAR_DATABASE, true);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Unlike the other event requests this one uses its own action rather than the generic
        // EVENT action, while still carrying a CLEAR_DATABASE event.
        intent.setAction("eft.com.DEACTIVATE_CLEAR_DATABASE");
        intent.putExtra("ServiceEvent",event);

        Log.i(TAG,"Send Clear Database Request");

        sendBroadcastImpl(context, intent);
    }


    /**
     * Builds an explicit activity intent, grants URI access on every regular file in the
     * directory, attaches the content URIs as a stream list and starts the activity; the returned
     * flag is never changed from its initial value.
     */
    private static boolean sendFilesToActivity(String requestType, Context aContext, String authority, String directoryPath, String eftPackageName, String eftClass) {
        boolean result = false;

        Intent shareIntent = new Intent();
        shareIntent.setAction(requestType);

        ComponentName cn= new ComponentName(eftPackageName, eftClass);
        shareIntent.setComponent(cn);

        // Needed because the context passed in may not be an Activity, and starting an activity
        // from a non-activity context requires a new task.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // These flags cover URIs carried in the intent's data or clip data; here the URIs travel
        // only as an extra, which is why the loop below also calls grantUriPermission for each
        // file.
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);


        // listFiles returns only the directory's direct entries; subdirectories are skipped below
        // and their contents are never shared.
        File [] files = new File(directoryPath).listFiles();
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        PackageManager pm = aContext.getPackageManager();
        // With an explicit component set, resolution yields at most that one activity; when it is
        // not installed the list is empty and no grants are made.
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        int size = resolveInfoList.size();
        // grant uri permissions on every file to the authority and to each resolved activity
        for (int i = 0; i < size; i++) {
            ResolveInfo ri = resolveInfoList.get(i);
            for (File file : files) {
                if (!file.isDirectory()) {
                    file.getPath();
                    Uri u = FileProvider.getUriForFile(aContext, authority, file);
                    aContext.getApplicationContext().grantUriPermission(authority, u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    aContext.getApplicationContext().grantUriPermission(authority, u, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    aContext.getApplicationContext().grantUriPermission(authority, u, Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

                    aContext.getApplicationContext().grantUriPermission(ri.activityInfo.packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    aContext.getApplicationContext().grantUriPermission(ri.activityInfo.packageName, u, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    aContext.getApplicationContext().grantUriPermission(ri.activityInfo.packageName, u, Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                }
            }
        }

        // URIs are built in a second pass over the same array, so their order follows listFiles
        // order, which is not guaranteed to be sorted.
        for( File file : files) {
            if ( ! file.isDirectory()) {
                uris.add(FileProvider.getUriForFile(aContext, authority, file));
            }
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Log.i(TAG,"Send App Update Request to: " + eftPackageName + " : " + eftClass);
        // Started as an activity with the fixed component set above, not sent as a broadcast.
        aContext.startActivity(shareIntent);
        return result;
    }

    @Override
    public void sendReportRequest(Context context, ReportType reportType)
    {
        // Defaults the isAmex flag to false.
        sendReportRequest(context,reportType, false);
    }

    @Override
    public void sendReportRequest(Context context, ReportType reportType, boolean useAmex)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivaro.REPORT_REQUEST_EVENT");
        // The report type is sent as its enum ordinal, so reordering ReportType constants changes
        // what receivers read.
        intent.putExtra("ReportType", reportType.ordinal());
        intent.putExtra("isAmex", useAmex);

        Log.i(TAG,"Send Report Request");
        sendBroadcastImpl(context, intent);
    }

    /**
     * Send Transaction status update message to POSITIVE
     *
     * @param context
     * @param uti
     * @param statusEvent
     * @param statusEnum
     */
    @Override
    public void sendTransactionStatus(Context context, String uti, String statusEvent, int statusEnum)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivaro.TRANSACTION_STATUS");
        // Status uses the key UTI in upper case, while the reprint and status-from-db requests use
        // Uti; receivers must match the exact case.
        intent.putExtra("StatusEvent", statusEvent);
        intent.putExtra("StatusEnum", statusEnum);
        intent.putExtra("UTI", uti);

        Log.i(TAG,"Send Transaction Status");
        sendBroadcastImpl(context, intent);
    }


    /**
     * Sends a card acquisition request
     *
     * @param context
     * @param event
     * @param languae
     */
    @Override
    public void sendCardAcquisitionRequest(Context context, PositiveCardAcquisitionEvent event, String languae)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivaro.CARD_ACQUISITION_REQUEST");
        intent.putExtra("ServiceEvent",event);

        if (languae!=null)
            intent.putExtra("languae", languae);

        Log.i(TAG,"Send CardAcquisition Request");
        sendBroadcastImpl(context, intent);
    }

    @Override
    public void sendCardAcquisitionRequest(Context context, PositiveCardAcquisitionEvent event)
    {
        // A null language means no languae extra is added.
        sendCardAcquisitionRequest(context, event, null);
    }
    /**
     * Sends Card Acquisition Result data to POSITIVE
     *
     * @param context
     */
    @Override
    public void sendCardAcquisitionResults(Context context, Intent intent)
    {
        if (intent!=null)
        {
            // Reuses the caller's intent and its extras, overwriting only the action; a null
            // intent sends nothing.
            intent.setAction("com.brivaro.CARD_ACQUISITION_RESULT");
            Log.i(TAG,"Send CardAcquisition Result");
            sendBroadcastImpl(context, intent);
        }
    }

    /**
     * Sends Card Acquisition Acknowledgement messages to POSITIVE
     *
     * @param context
     * @param intent
     */
    @Override
    public void sendCardAcquisitionAcknowledgeCreation(Context context, Intent intent)
    {
        if (intent!=null)
        {
            intent.setAction("com.brivaro.CARD_ACQUISITION_ACK");
            Log.i(TAG,"Send CardAcquisition Acknowledgement");

            sendBroadcastImpl(context, intent);
        }
    }


    /**
     * Send Reprint Request to POSITIVE
     *
     * @param context
     * @param originatingApp
     * @param uti
     * @param reprintCopy
     */
    @Override
    public void sendReprintRequest(Context context, String originatingApp, String uti, String reprintCopy)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivaro.REPRINT");
        // Each string is put even when null, so the key is present with a null value rather than
        // absent.
        intent.putExtra("OriginatingApp",originatingApp);
        intent.putExtra("Uti",uti);
        intent.putExtra("ReprintCopy",reprintCopy);
        Log.i(TAG,"Send Reprint Request");
        sendBroadcastImpl(context, intent);
    }


    /**
     * Send a reprint acknowledgement message to POSITIVE
     *
     * @param context
     * @param intent
     */
    @Override
    public void sendReprintAcknowledge(Context context, Intent intent)
    {
        if (intent!=null)
        {
            intent.setAction("com.brivaro.REPRINT_ACK");
            Log.i(TAG,"Send Reprint Acknowledgement");

            sendBroadcastImpl(context, intent);
        }
    }

    /**
     * Send Status from DB request to POSITIVE
     *
     * @param context
     * @param originatingApp
     * @param uti
     */
    @Override
    public void sendStatusFromDbRequest(Context context, String originatingApp, String uti)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivaro.STATUS_FROM_DB_REQUEST");
        intent.putExtra("OriginatingApp",originatingApp);
        intent.putExtra("Uti",uti);
        Log.i(TAG,"Send StatusFromDB Request");
        sendBroadcastImpl(context, intent);
    }

    /**
     * Sends back db status to POSITIVE
     *
     * @param context
     */
    @Override
    public void sendStatusFromDbResults(Context context, Intent intent)
    {
        if (intent!=null)
        {
            intent.setAction("com.brivaro.STATUS_FROM_DB_RESULT");
            Log.i(TAG, "Send StatusFromDB Result");
            sendBroadcastImpl(context, intent);
        }
    }

    /**
     * Sends merchant and cardholder receipt images as PNG data
     */
    @Override
    public void sendReceiptData(Context context, Bitmap merchantRec, Bitmap customerRec)
    {
        Intent intent = new Intent();
        intent.setAction("eft.com.TRANSACTION_RECEIPT_EVENT");

        // merchant copy
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 50 has no effect; the full image is encoded
        // and the bytes travel inside the intent.
        merchantRec.compress(Bitmap.CompressFormat.PNG, 50, bos);
        byte[] byteArray = bos.toByteArray();
        intent.putExtra("ReceiptDataMerchant", byteArray);

        // customer copy
        bos = new ByteArrayOutputStream();
        // A fresh stream was created above so the cardholder bytes do not append to the merchant
        // bytes.
        customerRec.compress(Bitmap.CompressFormat.PNG, 50, bos);
        byteArray = bos.toByteArray();
        intent.putExtra("ReceiptDataCardholder", byteArray);

        Log.i(TAG,"Send Transaction Result");
        sendBroadcastImpl(context, intent);
    }

    /**
     * Sends back batch trans count to POSITIVE
     *
     * @param context
     */
    @Override
    public void sendBatchTransCountResponse(Context context, Intent intent) {
        if (intent!=null)
        {
            // Same pattern as the other result methods: caller's intent, new action, sent only
            // when non-null.
            intent.setAction("com.brivaro.TRANS_IN_BATCH_RESPONSE_EVENT");
            Log.i(TAG, "Send StatusFromDB Result");
            sendBroadcastImpl(context, intent);
        }
    }

    @Override
    public void sendTransactionStatusWithAdditionalFields(Context context,
                                       String uti,
                                       String statusEvent,
                                       int statusEnum,
                                       HashMap<String, String> hm){
        Intent intent = new Intent();
        intent.setAction("com.brivaro.TRANSACTION_STATUS");
        intent.putExtra("StatusEvent", statusEvent);
        intent.putExtra("StatusEnum", statusEnum);
        intent.putExtra("UTI", uti);

        // Entries are applied after the fixed extras, so a map key such as UTI or StatusEnum
        // replaces the argument's value, and a string value replaces the int StatusEnum; keys are
        // unique, so map order does not matter.
        for (Map.Entry<String, String> me : hm.entrySet())
        {
            intent.putExtra(me.getKey(), me.getValue());
        }
        Log.i(TAG,"Send Transaction Status");
        sendBroadcastImpl(context, intent);
    }


    @Override
    public void sendTransactionAcknowledgeCreationWithAdditionalFields(Context context,
                                    Intent intent,
                                    HashMap<String, String> hm)
    {
        if (intent!=null)
        {
            intent.setAction("com.brivaro.TRANSACTION_ACK");
            // Map entries overwrite any extras with the same key already on the caller's intent;
            // the action is set first and cannot be changed by the map.
            for (Map.Entry<String, String> me : hm.entrySet())
            {
                intent.putExtra(me.getKey(), me.getValue());
            }
            Log.i(TAG,"Send Transaction Acknowledgement");
            sendBroadcastImpl(context, intent);
        }
    }


    @Override
    public void sendTransactionResultsWithAdditionalFields(Context context, Intent intent, boolean useAltAction, HashMap<String, String> hm)
    {
        if (intent!=null)
        {
            if (useAltAction)
                intent.setAction("eft.com.TRANSACTION_RESULT");
            else
                intent.setAction("com.brivaro.TRANSACTION_RESULT");
            // The action is chosen before the map entries are applied, and entries overwrite
            // caller extras that use the same key.
            for (Map.Entry<String, String> me : hm.entrySet())
            {
                intent.putExtra(me.getKey(), me.getValue());
            }
            sendBroadcastImpl(context, intent);
        }
    }


}
