/*
 * Declares the messaging contract used across the library, made of an enum of report kinds, string
 * constants for Intent actions and extra keys, and send methods that take a Context and issue a
 * request, result, acknowledgement or status. Most actions come as a
 * request/result/acknowledgement group, such as the transaction, card acquisition and
 * status-from-database sets, each with send methods of matching names. Implementations supply the
 * sending. Receivers must match these action strings exactly.
 */
package com.brivaro.libpositive.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivaro.libpositive.events.PositiveCardAcquisitionEvent;
import com.brivaro.libpositive.events.PositiveScheduledEvent;
import com.brivaro.libpositive.events.PositiveTransEvent;

import java.util.HashMap;

public interface IMessages
{
    /**
     * Declaration order fixes each value's ordinal (XReport 0, ZReport 1, HistoryReport 2), so
     * reordering changes any encoding based on ordinals, and renaming a value changes its name().
     */
    enum ReportType {
        XReport,
        ZReport,
        HistoryReport
    }

    //Broadcast Receiver events (Send to activity messaging Activity.sendBroadcast  )
    String EVENT_TYPE = "EventType";
    /**
     * Interface fields are implicitly public static final, and these strings are compile-time
     * constants, so each caller compiles in the literal. Changing a value means rebuilding every
     * dependent app, or the old and new sides stop matching.
     */
    String SERVICE_EVENT = "ServiceEvent";
    String PARAM_UTI = "Uti";
    String PARAM_ORIGINATING_APP = "OriginatingApp";
    String PARAM_STATUSES = "Statuses";
    /**
     * Request and result pair, with sendStatusFromDbRequest and sendStatusFromDbResults as the
     * send methods of matching names.
     */
    String STATUS_FROM_DB_REQUEST_EVENT = "com.brivaro.STATUS_FROM_DB_REQUEST";
    String STATUS_FROM_DB_RESULT_EVENT = "com.brivaro.STATUS_FROM_DB_RESULT";
    String USER_ADMIN_EVENT= "com.brivaro.USER_ADMIN";
    /**
     * These key names line up with the parameters of sendUserRequest: username, userId, password,
     * delete and supervisor.
     */
    String USER_NAME = "Username";
    String USER_ID = "UserId";
    String USER_PASSWORD_ID = "UserPassword";
    String USER_DELETE = "UserDelete";
    String USER_SUPERVISOR = "UserSupervisor";
    String REPORT_REQUEST_EVENT = "com.brivaro.REPORT_REQUEST_EVENT";
    String REPRINT_EVENT = "com.brivaro.REPRINT";
    String REPRINT_COPY = "ReprintCopy";
    /**
     * Extras are looked up by exact string, so writer and reader must use this constant rather
     * than retyping its value.
     */
    String APP_LANGUAGE = "languae";

    /**
     * Acknowledgement for a reprint, pairing with REPRINT_EVENT and sendReprintAcknowledge by
     * name.
     */
    String REPRINT_ACK_EVENT = "com.brivaro.REPRINT_ACK";
    String TRANSACTION_REQUEST_EVENT = "com.brivaro.TRANSACTION_REQUEST";
    /**
     * This differs from TRANSACTION_REQUEST_EVENT only in having "brivaro.com." instead of "com.brivaro.".
     * A receiver registered for one never sees the other, so both values must be kept.
     */
    String TRANSACTION_REQUEST_EVENT_OLD = "eft.com.TRANSACTION_REQUEST";
    String TRANSACTION_RESULT_EVENT = "com.brivaro.TRANSACTION_RESULT";
    /**
     * This is the "brivaro.com." twin of TRANSACTION_RESULT_EVENT. Both are distinct actions and are
     * not interchangeable.
     */
    String TRANSACTION_RESULT_EVENT_OLD = "eft.com.TRANSACTION_RESULT";
    /**
     * Unlike the request and result actions above, status and acknowledgement have a single value
     * each, with no second prefix to match.
     */
    String TRANSACTION_STATUS_EVENT = "com.brivaro.TRANSACTION_STATUS";
    String TRANSACTION_ACK_EVENT = "com.brivaro.TRANSACTION_ACK";
    /**
     * This uses the "brivaro.com." prefix and has no "com.brivaro." counterpart. Switching it to match its
     * neighbours would change the action itself.
     */
    String TRANSACTION_RECEIPT_EVENT = "eft.com.TRANSACTION_RECEIPT_EVENT";

    /**
     * Card acquisition uses the same three-step shape as transactions (request, result,
     * acknowledgement), with send methods of matching names below.
     */
    String CARD_ACQUISITION_REQUEST_EVENT = "com.brivaro.CARD_ACQUISITION_REQUEST";
    String CARD_ACQUISITION_RESULT_EVENT = "com.brivaro.CARD_ACQUISITION_RESULT";
    String CARD_ACQUISITION_ACK_EVENT = "com.brivaro.CARD_ACQUISITION_ACK";

    String SERVICE_START_EVENT = "com.brivaro.SVC_START";

    String BACKGROUND_RESTART_EVENT = "com.brivaro.BACKGROUND_START_EVENT";
    
    String APP_CFG_SCHEDULE_EVENT = "com.brivaro.SCHEDULED_EVENT";
    String APP_UPDATE_COMPLETE_EVENT = "com.brivaro.INSTALL_COMPLETE";
    String APP_UPDATE_EVENT = "com.brivaro.APP_UPDATE";
    String APP_SEND_EFT_FILES_EVENT = "com.brivaro.APP_SEND_EFT_FILES";
    String APP_DOWNLOAD_EVENT = "com.brivaro.APP_DOWNLOAD";
    /**
     * This action belongs to another sender's namespace rather than "com.brivaro.". It must match that
     * sender's string exactly.
     */
    String PAX_PARAMS_DOWNLOAD_EVENT = "com.paxmarket.ACTION_TO_DOWNLOAD_PARAMS";
    String APP_CHARGING_EVENT = "com.brivaro.CHARGING";
    String APP_FINISH_UI_EVENT = "com.brivaro.FINISH_UI";
    String APP_FINISH_TRANSACTION_EVENT = "com.brivaro.APP_FINISH_TRANSACTION_EVENT";
    String APP_SVC_PROGRESS_DIALOG = "com.brivaro.PROGRESS_DIALOG";
    String APP_REFRESH_SCREEN_EVENT = "com.brivaro.REFRESH_SCREEN";
    String APP_DISABLE_CANCEL_EVENT = "com.brivaro.DISABLE_CANCEL";
    String APP_DISABLE_RETURN_TO_MENU_EVENT = "com.brivaro.DISABLE_RETURN_TO_MENU";
    String APP_REC_PERFORMED_EVENT = "com.brivaro.REC_PERFORMED";
    String APP_REC_TOTALS = "com.brivaro.REC_TOTALS";

    /**
     * Scheduled actions are grouped here, with reboot having separate warning and suspend actions
     * beside the reboot itself.
     */
    String APP_REBOOT_EVENT = "com.brivaro.SCHD_REBOOT";
    String APP_REBOOT_WARNING_EVENT = "com.brivaro.REBOOT_WARNING";
    String APP_REBOOT_SUSPEND_EVENT = "com.brivaro.REBOOT_SUSPEND";
    String APP_RESTART_EVENT = "com.brivaro.SCHD_RESTART";
    String BATCH_UPLOAD_EVENT = "com.brivaro.SCHD_BATCH";
    String RECOVER_FROM_SLEEP_DELAY_MS = "com.brivaro.RECOVER_FROM_SLEEP_DELAY_MS";

    /**
     * Both activation actions use the "brivaro.com." prefix. They must stay exactly as written to keep
     * matching.
     */
    String ACTIVATE_TERMINAL_EVENT = "eft.com.ACTIVATE_TERMINAL_EVENT";
    String ACTIVATE_RESULT_EVENT = "eft.com.ACTIVATE_TERMINAL_RESULT";

    String DEACTIVATE_CLEAR_DATABASE_EVENT = "eft.com.DEACTIVATE_CLEAR_DATABASE";

    String TRANS_IN_BATCH_RESPONSE_EVENT = "com.brivaro.TRANS_IN_BATCH_RESPONSE_EVENT";
    /**
     * This is the "brivaro.com." twin of TRANS_IN_BATCH_RESPONSE_EVENT. Keep both so either prefix is
     * still matched.
     */
    String TRANS_IN_BATCH_RESPONSE_EVENT_OLD = "eft.com.TRANS_IN_BATCH_RESPONSE_EVENT";

    /**
     * Result actions with no matching request constant in this interface.
     */
    String MAIN_MENU_RESULT = "com.brivaro.MAIN_MENU_RESULT";
    String LOGIN_RESULT = "com.brivaro.LOGIN_RESULT";

    //Intent service Parameters
    String STANDARD_EVENT = "com.brivaro.EVENT";

    /**
     * Values equal Android's own Intent action strings, which the platform broadcasts itself.
     * Listing them here only saves callers from repeating the literals.
     */
    String ANDROID_POWER_CONNECTED = "android.intent.action.ACTION_POWER_CONNECTED";
    String ANDROID_POWER_DISCONNCETED = "android.intent.action.ACTION_POWER_DISCONNECTED";
    String BOOT_COMPLETED_EVENT = "android.intent.action.BOOT_COMPLETED";

    /**
     * Plain extra keys with no dotted prefix, distinct from the action strings.
     */
    String IS_ACCESSIBILITY_MODE = "isAccessibilityMode";
    String IS_AMEX = "isAmex";
    String LAST_PREAUTH_CODE = "lastPreauthCode";

    /**
     * Android's package broadcasts carry the affected package as a "package:" URI in the Intent
     * data rather than in an extra.
     */
    String PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
    String PACKAGE_REPLACED = "android.intent.action.PACKAGE_REPLACED";
    String PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";

    /**
     * Each overload takes one more optional input than the one before it, in the order uti,
     * originating app, accessibility mode.
     */
    void sendTransactionRequest(Context context, PositiveTransEvent transEvent);
    void sendTransactionRequest(Context context, PositiveTransEvent transEvent, String uti);
    void sendTransactionRequest(Context context, PositiveTransEvent transEvent, String uti, String originatingApp);
    void sendTransactionRequest(Context context, PositiveTransEvent transEvent, String uti, String originatingApp, boolean isAccessibilityMode);
    /**
     * The caller supplies a prepared results Intent, and isUnsolicited separates results sent
     * without a request from replies to one.
     */
    void sendTransactionResults(Context context, Intent resultsIntent, boolean isUnsolicited);
    /**
     * Same as the method above, plus a map of string name/value pairs to send with the result.
     */
    void sendTransactionResultsWithAdditionalFields(Context context, Intent resultsIntent, boolean isUnsolicited, HashMap<String, String> additionalFields);
    void sendTransactionAcknowledgeCreation(Context context, Intent resultsIntent);
    void sendTransactionAcknowledgeCreationWithAdditionalFields(Context context, Intent resultsIntent, HashMap<String, String> additionalFields);

    /**
     * Status is reported by transaction id and terminal id with an integer code. The overload
     * below adds a string map of further fields.
     */
    void sendTransactionStatus(Context context, String transactionId, String termId, int statusCode);

    void sendTransactionStatusWithAdditionalFields(Context context,
                                                   String transactionId,
                                                   String termId,
                                                   int statusCode,
                                                   HashMap<String, String> additionalFields);

    /**
     * The second overload adds a uti to the same card acquisition request.
     */
    void sendCardAcquisitionRequest(Context context, PositiveCardAcquisitionEvent cardAcquisitionEvent);
    void sendCardAcquisitionRequest(Context context, PositiveCardAcquisitionEvent cardAcquisitionEvent, String uti);
    void sendCardAcquisitionResults(Context context, Intent resultsIntent);
    void sendCardAcquisitionAcknowledgeCreation(Context context, Intent resultsIntent);

    /**
     * The second overload adds a semiAuto flag to the report request.
     */
    void sendReportRequest(Context context, ReportType report_type);
    void sendReportRequest(Context context, ReportType report_type, boolean semiAuto);
    void sendReprintRequest(Context context, String uti, String originatingApp, String reprintCopy);

    void sendScheduleEventRequest(Context context, PositiveScheduledEvent schEvent);
    void sendScheduledEventTrigger(Context context, PositiveScheduledEvent schEvent);
    /**
     * Takes two bitmaps, named as an old and a new receipt image.
     */
    void sendReceiptData(Context context, Bitmap bmOldImage, Bitmap bmNewImage);

    void sendAppUpdateRequest(Context context, String apkPath);
    
    void sendDownloadRequest(Context context, boolean install);

    void sendPaxStoreUpdateRequest(Context context);

    void sendAutoStartRequest(Context context);

    void sendStatusFromDbResults(Context context, Intent statusIntent);

    void sendReprintAcknowledge(Context context, Intent activateIntent);

    void sendServiceStartRequest(Context context);

    void sendBackgroundRestartRequest(Context context);

    void sendAutoRecRequest(Context context);

    void sendAutoRecResponse(Context context);

    /**
     * Sends a status lookup narrowed by a transaction filter string and a terminal id. Results
     * come back through sendStatusFromDbResults.
     */
    void sendStatusFromDbRequest(Context context, String transactionFilter, String termId);

    void sendClearDatabaseRequest(Context context);

    void sendBatchUploadRequest(Context context);

    void sendAutoRebootRequest(Context context);

    void sendBatchTransCountResponse(Context context, Intent batchTransCount);

    /**
     * A single call covers adding and deleting users, with the delete flag choosing which. The
     * supervisor flag is passed along with the credentials.
     */
    void sendUserRequest(Context context, boolean delete, String username, String userId, String password, boolean supervisor);


}
