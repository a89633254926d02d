/*
 * Builds request events from caller-supplied option maps and hands them to the Messages singleton,
 * and turns the service's broadcast Intents back into result wrapper objects. Each request method
 * checks its arguments and parses string options through the private get*String helpers. It
 * returns a PositiveError right away, so NO_ERROR means only that the request was dispatched. The
 * outcome arrives later as an Intent, which the caller passes to the matching unpack method. Most
 * unpack methods accept an Intent only if its action matches, or if it names this app's package as
 * the originator. They return null otherwise, or on any exception they catch.
 */
package com.brivaro.libpositive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brivaro.libpositive.events.PositiveCardAcquisitionEvent;
import com.brivaro.libpositive.events.PositiveEvent;
import com.brivaro.libpositive.events.PositiveTransEvent;
import com.brivaro.libpositive.messages.IMessages;
import com.brivaro.libpositive.messages.Messages;
import com.brivaro.libpositive.wrappers.PositiveApacsReport;
import com.brivaro.libpositive.wrappers.PositiveCardAcquisitionAck;
import com.brivaro.libpositive.wrappers.PositiveCardAcquisitionResult;
import com.brivaro.libpositive.wrappers.PositiveError;
import com.brivaro.libpositive.wrappers.PositiveReportResult;
import com.brivaro.libpositive.wrappers.PositiveReprintAck;
import com.brivaro.libpositive.wrappers.PositiveStatusFromDbResult;
import com.brivaro.libpositive.wrappers.PositiveTransAck;
import com.brivaro.libpositive.wrappers.PositiveTransResult;
import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Locale;

public class PosIntegrate {
    /**
     * Shared log tag for every Log call in this class.
     */
    private static final String TAG = "com.brivaro.positivesvc.lib";

    /**
     * Process-wide mutable status that starts as RES_NOT_SET. This class only initializes it, so
     * any other value is written by code outside these methods.
     */
    public static ResultResponse resultResponse = ResultResponse.RES_NOT_SET;

    /**
     * Implements NanoHTTPD's IStatus, so each constant can serve directly as an HTTP response
     * status. Several constants share one code, such as 200 for RES_OK, RES_NOT_SET and
     * RES_AUTHORISED, and differ only in their description text.
     */
    public enum ResultResponse implements NanoHTTPD.Response.IStatus {
        RES_OK(200, ""),
        RES_CREATED(201, "Transaction Created"),
        RES_NOT_SET(200, "Response Not set"),
        RES_AUTHORISED(200, "Processed Successfully"),
        RES_NO_TRANSACTION_TO_RECONCILE(200, "No transactions to reconcile"),
        RES_REVERSAL_INITIATED(200, "Reversal initiated"),
        RES_NO_CONTENT(204, ""),
        RES_TRANSACTION_IN_PROGRESS(206, "Transaction in progress"),
        RES_TRANSACTION_STATUSES(206, "Transaction Statuses"),
        RES_PAIRING_MODE_NOT_SET(403, "Terminal Not In Pairing Mode"),
        RES_NOT_AUTHORISED(403, "Not Authorised"),
        RES_NOT_FOUND(404, "API Not Found"),
        RES_METHOD_NOT_FOUND(404, "Method Not Found"),
        RES_NO_TRANSACTION_TO_REVERSE(404, "No transaction found to reverse"),
        RES_TRANSACTION_HISTORY_EMPTY(404, "Transaction History Empty"),
        RES_VERSION_NOT_FOUND(400, "API Version not supported"),
        RES_PAIRING_CODE_INCORRECT(400, "Pairing code incorrect"),
        RES_PAIRING_CODE_INVALID(400, "Pairing code invalid"),
        RES_INVALID_TERMINAL_ID(400, "Not a valid Terminal ID"),
        RES_TERMINAL_ID_NOT_ENTERED(400, "Terminal ID not entered"),
        RES_BAD_REQUEST(400, "Bad input parameter or invalid JSON"),
        RES_AMOUNT_CANT_BE_ZERO(400, "Amount Cannot be zero"),
        RES_TRANS_TYPE_INVALID(400, "Transaction type is invalid"),
        RES_INVALID_DISABLE_PRINTING(400, "Invalid Printing parameter"),
        RES_INVALID_REPORT_TYPE(400, "Invalid reportType"),
        RES_REPORT_TYPE_NOT_ENTERED(400, "ReportType not entered"),
        RES_UTI_NOT_ENTERED(400, "UTI not entered"),
        RES_UTI_NOT_FOUND(400, "UTI not found"),
        RES_UTI_INVALID(400, "Invalid UTI"),
        RES_TRANSACTION_TYPE_NOT_FOUND(400, "Transaction type not found"),
        RES_INVALID_REQUEST_TYPE(400, "Invalid transaction Request"),
        RES_IPC_LOGIN_FAILED(400, "Login failed"),
        RES_AMEX_NOT_ENABLED_FOR_Z_REPORT(400, "Amex not enabled so cannot run Z report"),
        RES_AMOUNT_DIFFERENT(400, "Different amount provided"),
        RES_NOT_CARD_ACQUISITION(400, "Not a card acquisition record"),
        RES_NOT_CARD_AUTHORISATION(400, "Not a card authorisation record"),
        RES_MIFARE_REJECTED(400, "Not allowed for Mifare card"),
        RES_PRINTER_ERROR(400, "Printer error"),
        RES_REPRINT_PARAM_ERROR(400, "Invalid Reprint parameter"),
        RES_TOO_LATE_FOR_CANCELLING(400, "Cannot cancel at this stage"),
        RES_STATUS_NOT_FOUND(404, "Status not available"),
        RES_TRANSACTION_NOT_FOUND(404, "Transaction result not available"),
        RES_RESPONSE_NOT_RECEIVED(404, "Response Not Received"),
        RES_REQUEST_TIMEOUT(408, "Request Timeout"),
        RES_NO_PAPER(400, "Printer error: no paper");


        /**
         * requestStatus is the numeric HTTP status code. description is the human-readable text
         * that getFromString matches against.
         */
        public int requestStatus;
        public String description;

        ResultResponse(int requestStatus, String desc) {
            this.requestStatus = requestStatus;
            description = desc;
        }

        /**
         * Scans constants in declaration order and returns the first whose description equals
         * desc, ignoring case. For example, "not authorised" yields RES_NOT_AUTHORISED, while
         * unknown text falls back to RES_NOT_SET. A null desc makes compareToIgnoreCase throw.
         */
        public static ResultResponse getFromString(String desc) {
            for (ResultResponse r: ResultResponse.values()) {
                if (r.description.compareToIgnoreCase(desc) == 0)
                    return r;
            }

            return RES_NOT_SET;
        }

        @Override
        public String getDescription() {
            // Joins code and text with a space, giving for example "404 API Not Found". This is
            // the status text NanoHTTPD writes into the response status line.
            return requestStatus + " " + description;
        }

        @Override
        public int getRequestStatus() {
            return requestStatus;
        }
    }

    // Transaction Types
    public enum TRANSACTION_TYPE
    {
        TRANSACTION_TYPE_SALE ("SaleAuto"),
        TRANSACTION_TYPE_CASHBACK("CashbackAuto"),
        TRANSACTION_TYPE_REFUND("RefundAuto"),
        TRANSACTION_TYPE_REVERSAL("ReversalAuto"),
        TRANSACTION_TYPE_PREAUTH("PreAuthAuto"),
        TRANSACTION_TYPE_COMPLETION("CompletionAuto"),
        TRANSACTION_TYPE_RECONCILIATION("ReconciliationAuto"),
        TRANSACTION_TYPE_CARD_ACQUISITION("CardAcquisitionAuto"),
        TRANSACTION_TYPE_CARD_AUTH_ONLY("Authorisation_OnlyAuto"),
        TRANSACTION_TYPE_CARD_SETTLE_ONLY("Settlement_OnlyAuto");

        private String shortName;

        TRANSACTION_TYPE(String sname) {
            shortName = sname;
        }

        /**
         * Substring match, not equality: returns the first constant in declaration order whose
         * shortName contains str, ignoring case. For example, "auth" matches "PreAuthAuto" before
         * "Authorisation_OnlyAuto", so it yields PREAUTH, and "only" yields CARD_AUTH_ONLY rather
         * than SETTLE_ONLY. Returns null when nothing matches, and a null str throws.
         */
        public static TRANSACTION_TYPE getTransType(String str) {
            for(TRANSACTION_TYPE e : values()) {
                if(e.shortName.toLowerCase().contains(str.toLowerCase())) return e;
            }
            return null;
        }
    }

    /**
     * Keys of the args maps passed to the request methods. All values are strings parsed by the
     * helpers below, and which keys matter depends on the method.
     */
    public enum CONFIG_TYPE
    {
        CT_REFERENCE,
        CT_USERID,
        CT_USERPWD,
        CT_DEPARTMENTID,
        CT_AMOUNT,
        CT_AMOUNT_GRATUITY,
        CT_AMOUNT_CASHBACK,
        CT_UTI,
        CT_RECEIPTNUMBER,
        CT_DISABLEPRINTING,
        CT_SILENT,
        CT_XREPORT,
        CT_ZREPORT,
        CT_HISTORYREPORT,
        CT_RRN,
        CT_CANCELLED_TIMEOUT,
        CT_SUPERVISOR,
        CT_USERNAME,
        CT_LANGUAGE,
        CT_RECEIPTCOPY,
        CT_LAST_PREAUTH_CODE,
        CT_IS_AMEX,
        CT_ACCESS_MODE
    }


    /**
     * Validates and assembles a payment request, then sends it over IPC. A missing or unparsable
     * amount is rejected, and so is a blank UTI for settle-only. Every other option falls back to
     * a default. args must not be null, because args.get is called without a check, and a null
     * transactionType throws when shortName is read.
     */
    public static PositiveError executeTransaction(Context context, TRANSACTION_TYPE transactionType, HashMap<CONFIG_TYPE, String> args) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return PositiveError.INVALID_ARG;
        }

        // The amount is parsed as an int, so "1250" gives 1250. "12.50" fails parsing and becomes
        // -1, which is rejected, as are a missing value and a literal "-1". Other values,
        // including 0, pass this check.
        int amount = getIntString(args.get(CONFIG_TYPE.CT_AMOUNT), -1);
        // Amount is absolutely required for all Transactions
        if (amount == -1) {
            return PositiveError.INVALID_ARG;
        }

        // Blank or missing RRN stays null rather than becoming an empty string.
        String previousRrn = getString(args.get(CONFIG_TYPE.CT_RRN), null);

        // These arguments are optional
        String departmentId = getString(args.get(CONFIG_TYPE.CT_DEPARTMENTID), "");
        String userId = getString(args.get(CONFIG_TYPE.CT_USERID), "");
        String userPwd = getString(args.get(CONFIG_TYPE.CT_USERPWD), "");
        String reference = getString(args.get(CONFIG_TYPE.CT_REFERENCE), "");
        String language = getString(args.get(CONFIG_TYPE.CT_LANGUAGE), "en_GB");
        // With no timeout supplied this is 0, which keeps the request a plain RUN_TRANS below.
        int cancelTime = getIntString(args.get(CONFIG_TYPE.CT_CANCELLED_TIMEOUT), 0);
        boolean disablePrinting = getBooleanString(args.get(CONFIG_TYPE.CT_DISABLEPRINTING), false);
        String uti = getString(args.get(CONFIG_TYPE.CT_UTI),null);
        String lastPreauthCode = getString(args.get(CONFIG_TYPE.CT_LAST_PREAUTH_CODE), null);

        // Settlement only is the only one where a UTI is mandatory
        boolean isAuthOnly = transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_CARD_AUTH_ONLY || transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_CARD_SETTLE_ONLY;
        boolean mandatoryUti = transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_CARD_SETTLE_ONLY;

        // Auth only and settle only never get a cancel timeout
        if (isAuthOnly) {
            cancelTime = 0;
        }

        // A positive timeout sends the whole transaction as a CANCEL_TRANS event. For example,
        // "30" gives 30 and CANCEL_TRANS, while "0", "abc" or a missing value stay RUN_TRANS.
        // Auth-only and settle-only have been forced to 0 above, so they are always RUN_TRANS.
        PositiveEvent.EventType eventType = PositiveEvent.EventType.RUN_TRANS;
        if (cancelTime > 0) {
            eventType = PositiveEvent.EventType.CANCEL_TRANS;
        }
        boolean accessibilityMode = getBooleanString(args.get(CONFIG_TYPE.CT_ACCESS_MODE), false);
        // The app's package name is stored as the originating app. unpackResult later compares
        // against it to accept only replies meant for this app.
        PositiveTransEvent positiveEvent = new PositiveTransEvent(eventType, true,
                amount, transactionType.shortName,
                0L,
                context.getApplicationInfo().packageName, "",
                "", "", previousRrn);
        positiveEvent.setDepartmentId(departmentId);
        positiveEvent.setUserId(userId);
        positiveEvent.setUserPwd(userPwd);
        positiveEvent.setReference(reference);
        positiveEvent.setCancelTime(cancelTime);
        // Cashback and gratuity default to 0 when absent or unparsable.
        int cbAmount = getIntString(args.get(CONFIG_TYPE.CT_AMOUNT_CASHBACK), 0);
        positiveEvent.setCbAmount(cbAmount);
        int gAmount = getIntString(args.get(CONFIG_TYPE.CT_AMOUNT_GRATUITY), 0);
        positiveEvent.setGratuityAmount(gAmount);
        positiveEvent.setDisablePrinting(disablePrinting);
        positiveEvent.setAccessibilityMode(accessibilityMode);
        // This check runs after the event is built but before anything is sent, so a rejected
        // settle-only request sends nothing. A whitespace-only UTI has already become null through
        // getString.
        if (mandatoryUti && isNullOrEmpty(uti)) {
            Log.i(TAG, "UTI mandatory, but not present");
            return PositiveError.INVALID_ARG;
        }
        Log.i(TAG, "UTI optional, present=" + !isNullOrEmpty(uti));
        positiveEvent.setUti(uti);
        // Only a non-blank code is set on the event. The raw value is still passed separately to
        // sendTransactionRequest below.
        if (!isNullOrEmpty(lastPreauthCode))
            positiveEvent.setLastPreauthCode(lastPreauthCode);

        boolean isAMEX = getBooleanString(args.get(CONFIG_TYPE.CT_IS_AMEX), false);
        positiveEvent.setAmex(isAMEX);


        // Send this event to PositiveSvc via IPC
        Messages.getInstance().sendTransactionRequest(context, positiveEvent, language, lastPreauthCode);

        return PositiveError.NO_ERROR;
    }

    /**
     * Sends a CANCEL_TRANS event that carries only this app's package name, with zero amount and
     * empty type fields. It differs from the timed request in executeTransaction by its false
     * second constructor argument. It always reports NO_ERROR once the context is non-null.
     */
    public static PositiveError cancelTransaction(Context context) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return PositiveError.INVALID_ARG;
        }

        // Send this event to PositiveSvc via IPC
        PositiveTransEvent positiveEvent = new PositiveTransEvent(PositiveEvent.EventType.CANCEL_TRANS, false,
                0, "", 0L,
                context.getApplicationInfo().packageName, "", "", "");

        Messages.getInstance().sendTransactionRequest(context, positiveEvent);

        return PositiveError.NO_ERROR;
    }

    /**
     * Asks the service for the result of a transaction identified by UTI. The UTI is read raw
     * instead of through getString, so a whitespace-only value like " " passes this check. The UTI
     * is also checked before the context. A null args map throws.
     */
    public static PositiveError queryTransaction(Context context, HashMap<CONFIG_TYPE, String> args)
    {
        String uti = args.get(CONFIG_TYPE.CT_UTI);
        if ((uti == null) || uti.isEmpty())
            return PositiveError.INVALID_ARG;

        if (context == null) {
            Log.i(TAG, "Invalid context");
            return PositiveError.INVALID_ARG;
        }

        // These arguments are optional
        String reference = getString(args.get(CONFIG_TYPE.CT_REFERENCE), "");

        PositiveTransEvent positiveEvent = new PositiveTransEvent(PositiveEvent.EventType.QUERY_TRANS);
        positiveEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        positiveEvent.setUti(uti);
        // The reference is attached only when non-blank, because getString already maps blank
        // input to an empty string.
        if ((reference != null) && !reference.isEmpty())
            positiveEvent.setReference(reference);

        // Send this event to PositiveSvc via IPC
        Messages.getInstance().sendTransactionRequest(context, positiveEvent);

        return PositiveError.NO_ERROR;
    }

    /**
     * Unlike the other request methods, this one delegates to PositiveLib.runReversal rather than
     * Messages, and maps its false result to INVALID_ARG. The amount rule matches
     * executeTransaction. The UTI may be null, and the receipt number defaults to 0. The context
     * is not checked here.
     */
    public static PositiveError executeReversal(Context context, HashMap<CONFIG_TYPE, String> argsMap) {
        if ((null == argsMap) || argsMap.isEmpty())
            return PositiveError.INVALID_ARG;

        final int amount = getIntString(argsMap.get(CONFIG_TYPE.CT_AMOUNT), -1);
        // Amount is absolutely required for all Transactions
        if (amount == -1) {
            return PositiveError.INVALID_ARG;
        }

        String uti = getString(argsMap.get(CONFIG_TYPE.CT_UTI), null);
        int receipt = getIntString(argsMap.get(CONFIG_TYPE.CT_RECEIPTNUMBER), 0);
        boolean disablePrint = getBooleanString(argsMap.get(CONFIG_TYPE.CT_DISABLEPRINTING), false);
        boolean silent = getBooleanString(argsMap.get(CONFIG_TYPE.CT_SILENT), false);

        if (!PositiveLib.runReversal(context, amount, receipt, uti, disablePrint, silent))
            return PositiveError.INVALID_ARG;
        else
            return PositiveError.NO_ERROR;
    }

    /**
     * Reads the service's immediate acknowledgement of a transaction request. Only the action is
     * checked, with no originating-app filter. The echoed type is normalized, so "SaleAuto"
     * becomes "SALE" and "Authorisation_OnlyAuto" becomes "AUTHORISATION_ONLY". A missing
     * TransType extra throws inside the try and yields null.
     */
    public static PositiveTransAck unpackAck(Context context, Intent i) {

        try {
            if ("com.brivaro.TRANSACTION_ACK".equals(i.getAction())) {

                // Extract data
                PositiveTransAck pAck = new PositiveTransAck();
                pAck.setTransType(
                    i.getStringExtra("TransType")
                     .replace("Auto", "")
                     .toUpperCase());
                pAck.setUti(i.getStringExtra("UTI"));
                // Amount, tip and cashback are read as longs and default to 0 when absent.
                pAck.setAmountTrans(i.getLongExtra("Amount", 0));
                pAck.setAmountGratuity(i.getLongExtra("Tip", 0));
                pAck.setAmountCashback(i.getLongExtra("Cashback", 0));
                pAck.setResponseOverride(i.getStringExtra("ResponseOverride"));
                Log.i(TAG, "unpackAck responseOverride:" + pAck.getResponseOverride());

                return pAck;
            }

        }
        catch (Exception ignored) { }

        return null;
    }

    /**
     * Creates a user (create true) or edits one (create false). A user id is always required, but
     * a user name only when editing. For example, only CT_USERID "42" with create true is sent,
     * while the same map with create false returns INVALID_ARG. The password may be null and the
     * supervisor flag defaults to false. The args check comes before the context check.
     */
    public static PositiveError editUser(Context context, boolean create, HashMap<CONFIG_TYPE, String> args) {
        if ((null == args) || args.isEmpty())
            return PositiveError.INVALID_ARG;

        String newUserId = getString(args.get(CONFIG_TYPE.CT_USERID), null);
        String newUserName = getString(args.get(CONFIG_TYPE.CT_USERNAME), null);
        String newPassword = getString(args.get(CONFIG_TYPE.CT_USERPWD), null);
        boolean isSupervisor = getBooleanString(args.get(CONFIG_TYPE.CT_SUPERVISOR), false);

        if (context == null) {
            Log.i(TAG, "Invalid context");
            return PositiveError.INVALID_ARG;
        }

        // getString has already turned blank ids into null, so this rejects missing, empty and
        // whitespace-only ids alike.
        if ((newUserId == null) || (newUserId.length() <= 0)) {
            Log.i(TAG, "Invalid userId");
            return PositiveError.INVALID_ARG;
        }

        if (((newUserName == null) || (newUserName.length() <= 0)) && !create) {
            Log.i(TAG, "Invalid userName");
            return PositiveError.INVALID_ARG;
        }

        Messages.getInstance().sendUserRequest(context, create, newUserId, newUserName, newPassword, isSupervisor);

        return PositiveError.NO_ERROR;
    }

    /**
     * Rebuilds a full transaction result from a TRANSACTION_RESULT broadcast. The Intent must
     * carry a ServiceEvent parcelable whose originating app equals this package, so results meant
     * for other apps return null. Header fields are always read. The detailed card, amount and
     * receipt fields are read only when TransResponse is true. A missing ServiceEvent throws
     * inside the outer try and yields null.
     */
    public static PositiveTransResult unpackResult(Context context, Intent i) {
        try {
            if ("com.brivaro.TRANSACTION_RESULT".equals(i.getAction())) {

                // Match up our result against the query by an intent extra
                Bundle extras = i.getExtras();
                PositiveTransEvent positiveEvent = (PositiveTransEvent) extras.getParcelable("ServiceEvent");
                if ((positiveEvent.getOriginatingAppName() != null) && (positiveEvent.getOriginatingAppName().equals(context.getApplicationInfo().packageName))) {
                    PositiveTransResult pResult = new PositiveTransResult();

                    // Extract common header data (for normal and rejected transactions)
                    pResult.setTransType(i.getStringExtra("TransType"));

                    // The date extras have their own try, so a bad date value is skipped without
                    // aborting the rest of the unpack.
                    try {
                        if (i.hasExtra("TransDateTimeEpoch"))
                            pResult.setTransDateTimeEpoch(i.getLongExtra("TransDateTimeEpoch", 0));

                        if (i.hasExtra("TransDateTime"))
                            pResult.setTransDateTime(i.getStringExtra("TransDateTime"));
                    }
                    catch(Exception ignored) {}

                    pResult.setTransResponse(i.getBooleanExtra("TransResponse", false));
                    pResult.setTransDetails(i.getBooleanExtra("TransactionDetails", false));

                    // When TransResponse is false, only type, date, response and details flags are
                    // filled in by this method, and every field below is left unset.
                    if (pResult.isTransResponse()) {
                        // Status Flags
                        pResult.setTransApproved(i.getBooleanExtra("Approved", false));
                        pResult.setTransDeferred(i.getBooleanExtra("Deferred", false));
                        pResult.setTransPartiallyApproved(i.getBooleanExtra("PartiallyApproved", false));
                        pResult.setTransCancelled(i.getBooleanExtra("Cancelled", false));

                        // Transaction details
                        pResult.setUTI(i.getStringExtra("UTI"));
                        pResult.setAmountTrans(i.getLongExtra("Amount", 0));
                        pResult.setPenniesAmount(i.getLongExtra("PenniesAmount", 0));
                        pResult.setAmountDiscount(i.getLongExtra("Discount", 0));
                        pResult.setAmountGratuity(i.getLongExtra("Tip", 0));
                        pResult.setAmountCashback(i.getLongExtra("Cashback", 0));
                        pResult.setAmountSurcharge(i.getLongExtra("SurchargeAmount", 0));
                        pResult.setSurchargeRate(i.getFloatExtra("SurchargeRate", 0));
                        pResult.setCvmSigRequired(i.getBooleanExtra("SigRequired", false));
                        pResult.setCvmPinVerified(i.getBooleanExtra("PINVerified", false));
                        pResult.setTransCurrencyCode(i.getStringExtra("Currency"));
                        pResult.setTerminalId(i.getStringExtra("Tid"));
                        pResult.setMerchantId(i.getStringExtra("Mid"));
                        pResult.setSoftwareVersion(i.getStringExtra("Version"));
                        pResult.setMerchantReference(i.getStringExtra("merchantReference"));
                        pResult.setReceiptNumber(i.getIntExtra("ReceiptNumber", 0));
                        pResult.setRetrievalReferenceNumber(i.getStringExtra("RRN"));
                        pResult.setPaymentId(i.getStringExtra("PaymentId"));
                        pResult.setShortPaymentId(i.getStringExtra("ShortPaymentId"));
                        pResult.setFingerPrint(i.getStringExtra("FingerPrint"));

                        // Response data
                        pResult.setResponseCode(i.getStringExtra("ResponseCode"));
                        // The STAN arrives as an int and is stored as its decimal string, so a
                        // missing extra becomes "0".
                        pResult.setStan(String.valueOf(i.getIntExtra("Stan", 0)));
                        pResult.setAuthorisationCode(i.getStringExtra("AuthCode"));
                        pResult.setMerchantTokenId(i.getStringExtra("MerchantTokenId"));

                        // Transaction Card Data
                        pResult.setCardPan(i.getStringExtra("PAN"));
                        pResult.setCardExpiryDate(i.getStringExtra("ExpiryDate"));
                        pResult.setCardStartDate(i.getStringExtra("StartDate"));
                        pResult.setCardScheme(i.getStringExtra("Scheme"));
                        // The PAN sequence number is zero-padded to three digits: 1 becomes "001"
                        // and a missing value "000". Values above 999 keep all their digits, so
                        // 1234 stays "1234".
                        pResult.setCardPanSequenceNumber(String.format(Locale.US, "%03d",i.getIntExtra("PSN", 0)));
                        pResult.setCardType(i.getStringExtra("CardType"));

                        // EMV data
                        pResult.setEmvAid(i.getStringExtra("AID"));
                        pResult.setEmvTsi(i.getStringExtra("TSI"));
                        pResult.setEmvTvr(i.getStringExtra("TVR"));
                        pResult.setEmvCardholderName(i.getStringExtra("CardHolder"));
                        pResult.setEmvCryptogram(i.getByteArrayExtra("Cryptogram"));
                        pResult.setEmvCryptogramType(i.getStringExtra("CryptogramType"));

                        // Rejections
                        pResult.setErrorText(i.getStringExtra("ErrorText"));
                        pResult.setErrorCode(i.getStringExtra("ErrorCode"));

                        // Receipts arrive as one newline-separated string and are stored as an
                        // array of lines. A missing or empty receipt leaves the field unset.
                        String cardReceipt = i.getStringExtra("CardholderReceipt");
                        if (!PosIntegrate.isNullOrEmpty(cardReceipt)) {
                            pResult.setCardholderReceipt(cardReceipt.split("\n"));
                        }

                        String merchantReceipt = i.getStringExtra("MerchantReceipt");
                        if (!PosIntegrate.isNullOrEmpty(merchantReceipt)) {
                            pResult.setMerchantReceipt(merchantReceipt.split("\n"));
                        }

                        String cardTypeExtra = i.getStringExtra("CardTypeExtra");
                        if (!PosIntegrate.isNullOrEmpty(cardTypeExtra)) {
                            pResult.setCardTypeExtra(cardTypeExtra);
                        }

                        String cardToken = i.getStringExtra("CardToken");
                        if (!PosIntegrate.isNullOrEmpty(cardToken)) {
                            pResult.setCardToken(cardToken);
                        }

                        String merchantName = i.getStringExtra("MerchantName");
                        if (!PosIntegrate.isNullOrEmpty(merchantName)) {
                            pResult.setMerchantName(merchantName);
                        }

                        String merchantLoc1 = i.getStringExtra("MerchantLoc1");
                        String merchantLoc2 = i.getStringExtra("MerchantLoc2");
                        // The merchant location is set only when both lines are non-empty. A
                        // single missing line leaves the whole location unset.
                        String[] merchantLocation = {merchantLoc1, merchantLoc2};

                        if (!PosIntegrate.isNullOrEmpty(merchantLocation[0]) && !PosIntegrate.isNullOrEmpty(merchantLocation[1])) {
                            pResult.setMerchantLocation(merchantLocation);
                        }

                        String transDateTime = i.getStringExtra("TransDateTime");
                        if (!PosIntegrate.isNullOrEmpty(transDateTime)) {
                            pResult.setTransDateTime(transDateTime);
                        }

                        String l4pTokenId = i.getStringExtra("L4PTokenId");
                        if (!PosIntegrate.isNullOrEmpty(l4pTokenId)) {
                            pResult.setL4PTokenId(l4pTokenId);
                        }

                        String messageNo = i.getStringExtra("messageNo");
                        if(!PosIntegrate.isNullOrEmpty(messageNo)){
                            pResult.setMessageNo(messageNo);
                        }
                        // The signature bytes are stored even when null, unlike the neighbouring
                        // optional strings, which are only set when non-empty.
                        final byte[] digitalSignature = i.getByteArrayExtra("digitalSignature");
                        pResult.setDigitalSignature(digitalSignature);
                        String cardDataEntryMode = i.getStringExtra("cardDataEntryModeCode");
                        if(!PosIntegrate.isNullOrEmpty(cardDataEntryMode)){
                            pResult.setCardDataEntryModeCode(cardDataEntryMode);
                        }
                        String cvmCode = i.getStringExtra("cvmCode");
                        if(!PosIntegrate.isNullOrEmpty(cvmCode)){
                            pResult.setCvmCode(cvmCode);
                        }                        
                        String authorizationTypeCode = i.getStringExtra("authorizationTypeCode");
                        if(!PosIntegrate.isNullOrEmpty(authorizationTypeCode)){
                            pResult.setAuthorizationTypeCode(authorizationTypeCode);
                        }
                        String externalMerchantId = i.getStringExtra("externalMerchantId");
                        if(!PosIntegrate.isNullOrEmpty(externalMerchantId)){
                            pResult.setExternalMerchantId(externalMerchantId);
                        }
                        String selectedAcquirerId = i.getStringExtra("selectedAcquirerId");
                        if(!PosIntegrate.isNullOrEmpty(selectedAcquirerId)){
                            pResult.setSelectedAcquirerId(selectedAcquirerId);
                        }

                        String discountInfoMessage = i.getStringExtra("discountInfoMessage");
                        if(!PosIntegrate.isNullOrEmpty(discountInfoMessage)){
                            pResult.setDiscountInfoMessage(discountInfoMessage);
                        }
                    }
                    // Logged for every accepted result. A rejected result with TransResponse false
                    // is reported as "Declined", since its approved flag is never read.
                    String transactionDetail = pResult.getTransType() + "(" + pResult.getAmountTrans() + ") Result: "
                        + ((pResult.isTransApproved()) ? "Approved":"Declined")
                        + " RRN:" + pResult.getRetrievalReferenceNumber()
                        + " receipt number:" + pResult.getReceiptNumber() + " discount:" + pResult.getAmountDiscount();
                    Log.i(TAG, transactionDetail);

                    return pResult;
                }
            }

        }
        catch (Exception ignored) { }
        return null;
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Builds a report result from any non-null Intent. There is no action or originating-app check
     * here, so callers must route only report broadcasts to it. Counts and amounts default to 0
     * when their extras are missing.
     */
    public static PositiveReportResult unpackReport(Context context, Intent i) {
        if (i != null) {
            PositiveReportResult report = new PositiveReportResult();
            report.setReportResponse(i.getBooleanExtra("TransResponse", false));
            report.setResultType(i.getStringExtra("ResultType"));
            report.setReportType(i.getStringExtra("ReportType"));
            report.setSaleCount(i.getLongExtra("SaleCount", 0));
            report.setSaleAmount(i.getLongExtra("SaleAmount", 0));
            report.setRefundCount(i.getLongExtra("RefundCount", 0));
            report.setRefundAmount(i.getLongExtra("RefundAmount", 0));
            report.setCompletionCount(i.getLongExtra("CompletionCount", 0));
            report.setCompletionAmount(i.getLongExtra("CompletionAmount", 0));
            report.setCashbackAmount(i.getLongExtra("CashbackAmount", 0));
            report.setCashbackCount(i.getLongExtra("CashbackCount", 0));
            report.setGratuityAmount(i.getLongExtra("GratuityAmount", 0));
            report.setGratuityCount(i.getLongExtra("GratuityCount", 0));
            report.setPenniesAmount(i.getLongExtra("PenniesAmount", 0));
            report.setPenniesCount(i.getLongExtra("PenniesCount", 0));
            report.setReportTotals(i.getStringExtra("ReportTotals"));
            report.setSurchargeCount(i.getLongExtra("SurchargeCount", 0));
            report.setSurchargeAmount(i.getLongExtra("SurchargeAmount", 0));
            report.setReportSendStatusError(i.getStringExtra("ZReportSendStatusError"));

            String reportReceipt = i.getStringExtra("ReportReceipt");
            Log.i(TAG, "Formatted Receipt:" + reportReceipt);

            // The receipt is split into lines only when present and non-empty.
            if (!PosIntegrate.isNullOrEmpty(reportReceipt)) {
                report.setReceipt(reportReceipt.split("\n"));
            }

            // Apacs reports have two sets of figures as well as other possible additions to allow for the reconcilling of the
            // totals from the card and the host
            report.setApacsReport(i.getBooleanExtra("IsApacsReport", false));

            // For Apacs reports, the two sets of figures arrive as JSON strings and are parsed
            // with Gson. Malformed JSON makes fromJson throw, and this method has no catch, so the
            // exception reaches the caller.
            if (report.isApacsReport()) {
                Gson gson = new Gson();

                if (i.hasExtra("PreviousReconciliationFigures")) {
                    PositiveApacsReport previousFigures =
                            gson.fromJson(i.getStringExtra("PreviousReconciliationFigures"), PositiveApacsReport.class);

                    // Only set if not null
                    if (previousFigures != null)
                        report.setPreviousReconciliationFigures(previousFigures);
                }

                if (i.hasExtra("CurrentReconciliationFigures")) {
                    PositiveApacsReport currentFigures =
                            gson.fromJson(i.getStringExtra("CurrentReconciliationFigures"), PositiveApacsReport.class);

                    // Only set if not null
                    if (currentFigures != null)
                        report.setCurrentReconciliationFigures(currentFigures);
                }
            }

            return report;
        }
        return null;
    }

    /**
     * Picks the report from the first flag equal to "true", checked in the order X, Z, History.
     * For example, both CT_XREPORT and CT_ZREPORT set to "true" give an X report, and no true flag
     * gives INVALID_ARG. The initial values are overwritten on every path that continues, so they
     * never reach the event. Neither context nor args is null-checked.
     */
    public static PositiveError executeReport(Context context, TRANSACTION_TYPE transactionType, HashMap<CONFIG_TYPE, String> args) {
        IMessages.ReportType reportType = IMessages.ReportType.XReport;
        PositiveEvent.EventType eventType = PositiveEvent.EventType.Z_REPORT;

        if (getBooleanString(args.get(CONFIG_TYPE.CT_XREPORT), false)) {
            reportType = IMessages.ReportType.XReport;
            eventType = PositiveEvent.EventType.X_REPORT;
        } else if (getBooleanString(args.get(CONFIG_TYPE.CT_ZREPORT), false)) {
            reportType = IMessages.ReportType.ZReport;
            eventType = PositiveEvent.EventType.Z_REPORT;
        } else if (getBooleanString(args.get(CONFIG_TYPE.CT_HISTORYREPORT), false)) {
            reportType = IMessages.ReportType.HistoryReport;
            eventType = PositiveEvent.EventType.HISTORY_REPORT;
        } else {
            return PositiveError.INVALID_ARG;
        }

        boolean disablePrinting = getBooleanString(args.get(CONFIG_TYPE.CT_DISABLEPRINTING), false);
        boolean isAMEX = getBooleanString(args.get(CONFIG_TYPE.CT_IS_AMEX), false);

        PositiveTransEvent positiveEvent = new PositiveTransEvent(eventType);
        positiveEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        // The transaction type's shortName rides along as the trans type, while the report kind,
        // for example "ZReport", goes in the reference field.
        positiveEvent.setTransType(transactionType.shortName);
        positiveEvent.setReference(reportType.name());
        positiveEvent.setDisablePrinting(disablePrinting);

        // Send this event to PositiveSvc via IPC
        Messages.getInstance().sendTransactionRequest(context, positiveEvent, null, null, isAMEX);

        return PositiveError.NO_ERROR;
    }

    /**
     * Returns value unchanged when it has any non-whitespace character, otherwise def. The value
     * is not trimmed, so " ref " stays " ref ".
     */
    private static String getString(String value, String def) {
        if (isValidString(value) == true) {
            return value;
        }

        return def;
    }

    /**
     * Returns def for blank input and for anything Integer.valueOf rejects. For example, "12"
     * gives 12, while " 12", "1.5" and the overflowing "3000000000" give def, because only the
     * blank check trims.
     */
    private static int getIntString(String value, int def) {
        if (isValidString(value) == true) {
            try {
                return Integer.valueOf(value);
            }
            catch (Exception e) {
                return def;
            }
        }

        return def;
    }

    /**
     * Same rules as getIntString but with long range, so "3000000000" parses. It is used only for
     * the card acquisition amount.
     */
    private static long getLongString(String value, long def) {
        if (isValidString(value) == true) {
            try {
                return Long.valueOf(value);
            }
            catch (Exception e) {
                return def;
            }
        }

        return def;
    }

    /**
     * Only the text "true" in any letter case returns true. Every other string, including "false",
     * "1" or " true" with a space, returns def. Every caller here passes false as def, so those
     * all mean false.
     */
    private static boolean getBooleanString(String value, boolean def) {
        if (isValidString(value) == true)
        {
            int result = value.compareToIgnoreCase("TRUE");
            if (result == 0)
                return true;
        }

        return def;
    }

    /**
     * Trims only for the emptiness test. A string of spaces is invalid, but valid strings are
     * returned untrimmed by the callers.
     */
    private static boolean isValidString(String value) {
        if ((value != null) && !value.trim().isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Starts a card acquisition. Every option is optional: the amount defaults to 500 and is
     * parsed as a long, and the cancel timeout defaults to 0. Unlike executeTransaction, there is
     * no rejection of an unparsable amount; it simply becomes the default. A null args map throws.
     */
    public static PositiveError executeCardAcquisition(Context context, HashMap<CONFIG_TYPE, String> args) {
        Log.i(TAG, "executeCardAcquisition");

        if (context == null) {
            Log.i(TAG, "Invalid context");
            return PositiveError.INVALID_ARG;
        }

        // These arguments are optional
        long amount = getLongString(args.get(CONFIG_TYPE.CT_AMOUNT), 500); // default to 5.00
        String language = getString(args.get(CONFIG_TYPE.CT_LANGUAGE), "en_GB");
        int cancelTime = getIntString(args.get(CONFIG_TYPE.CT_CANCELLED_TIMEOUT), 0);

        PositiveCardAcquisitionEvent positiveEvent = new PositiveCardAcquisitionEvent(context.getApplicationInfo().packageName, amount);
        positiveEvent.setCancelTime(cancelTime);

        // Send this event to PositiveSvc via IPC
        Messages.getInstance().sendCardAcquisitionRequest(context, positiveEvent, language);

        return PositiveError.NO_ERROR;
    }

    /**
     * Queries a card acquisition by UTI. As in queryTransaction, the raw value is checked without
     * trimming, and the check happens before the context check.
     */
    public static PositiveError queryCardAcquisition(Context context, HashMap<CONFIG_TYPE, String> args) {
        Log.i(TAG, "queryCardAcquisition");

        String uti  = args.get(CONFIG_TYPE.CT_UTI);
        if ((uti == null) || uti.isEmpty())
            return PositiveError.INVALID_ARG;

        if (context == null) {
            Log.i(TAG, "Invalid context");
            return PositiveError.INVALID_ARG;
        }

        PositiveCardAcquisitionEvent positiveEvent = new PositiveCardAcquisitionEvent(context.getApplicationInfo().packageName, uti);

        // Send this event to PositiveSvc via IPC
        Messages.getInstance().sendCardAcquisitionRequest(context, positiveEvent);

        return PositiveError.NO_ERROR;
    }

    /**
     * The event is built from the package name alone. The execute path passes an amount, and the
     * query path passes a UTI.
     */
    public static PositiveError cancelCardAcquisition(Context context)
    {
        Log.i(TAG, "cancelCardAcquisition");

        if (context == null) {
            Log.i(TAG, "Invalid context");
            return PositiveError.INVALID_ARG;
        }

        PositiveCardAcquisitionEvent positiveEvent = new PositiveCardAcquisitionEvent(context.getApplicationInfo().packageName);

        Messages.getInstance().sendCardAcquisitionRequest(context, positiveEvent);

        return PositiveError.NO_ERROR;
    }

    /**
     * Accepts only the CARD_ACQUISITION_ACK action, with no originating-app check. Any exception,
     * including a null intent, silently yields null.
     */
    public static PositiveCardAcquisitionAck unpackCardAcquisitionAck(Context context, Intent i)
    {
        Log.i(TAG, "unpackCardAcquisitionAck");

        try {
            if ("com.brivaro.CARD_ACQUISITION_ACK".equals(i.getAction())) {

                // Extract data
                PositiveCardAcquisitionAck pAck = new PositiveCardAcquisitionAck();

                pAck.setUti(i.getStringExtra("UTI"));
                pAck.setAmount(i.getLongExtra("Amount", 0));

                return pAck;
            }
        }
        catch (Exception e) {
        }

        return null;
    }

    /**
     * Has no action check. Acceptance depends only on the ServiceEvent parcelable naming this
     * package as originator. The detail fields are filled only when the CardAcquisitionDetails
     * flag is true; otherwise the result carries just that flag.
     */
    public static PositiveCardAcquisitionResult unpackCardAcquisitionResult(Context context, Intent i) {
        Log.i(TAG, "unpackCardAcquisitionResult");

        try {
            // Match up our result against the query by an intent extra
            Bundle extras = i.getExtras();
            PositiveCardAcquisitionEvent positiveEvent = (PositiveCardAcquisitionEvent) extras.getParcelable("ServiceEvent");
            if ((positiveEvent.getOriginatingAppName() != null) && (positiveEvent.getOriginatingAppName().equals(context.getApplicationInfo().packageName))) {
                PositiveCardAcquisitionResult pResult = new PositiveCardAcquisitionResult();
                pResult.setCardAcquisitionDetails(i.getBooleanExtra("CardAcquisitionDetails", false));

                if (pResult.isCardAcquisitionDetails()) {
                    pResult.setUTI(i.getStringExtra("UTI"));
                    pResult.setTerminalId(i.getStringExtra("Tid"));
                    pResult.setSoftwareVersion(i.getStringExtra("Version"));
                    pResult.setCardPan(i.getStringExtra("PAN"));
                    pResult.setCardExpiryDate(i.getStringExtra("ExpiryDate"));
                    pResult.setCardScheme(i.getStringExtra("Scheme"));
                    pResult.setCardType(i.getStringExtra("CardType"));
                    pResult.setCardToken(i.getStringExtra("CardToken"));

                    // Rejections
                    pResult.setErrorText(i.getStringExtra("ErrorText"));
                    pResult.setErrorCode(i.getStringExtra("ErrorCode"));

                    Log.i(TAG, "Scheme:" + pResult.getCardScheme() + " Type:" + pResult.getCardType());
                }

                return pResult;
            }
        }
        catch (Exception e) {
            // The exception's message is logged as an error and the method falls through to return
            // null.
            Log.e(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Requests a receipt reprint. Both the UTI and the copy are required, and the copy must be
     * "merchant" or "cardholder" in any case. For example, "Merchant" is accepted and sent with
     * its original case, while "customer" is rejected.
     */
    public static PositiveError executeReprint(Context context, HashMap<CONFIG_TYPE, String> args) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return PositiveError.INVALID_ARG;
        }

        if ((null == args) || args.isEmpty()) {
            Log.i(TAG, "No args");
            return PositiveError.INVALID_ARG;
        }

        String reprintUti = getString(args.get(CONFIG_TYPE.CT_UTI), null);
        String receiptCopy = getString(args.get(CONFIG_TYPE.CT_RECEIPTCOPY), null);

        if (isNullOrEmpty(reprintUti)||
            isNullOrEmpty(receiptCopy)||
            (!receiptCopy.equalsIgnoreCase("merchant")
             && !receiptCopy.equalsIgnoreCase("cardholder"))) {
            Log.i(TAG, "Wrong args");
            return PositiveError.INVALID_ARG;
        }

        Messages.getInstance().sendReprintRequest(context,
                                                  context.getApplicationInfo().packageName,
                                                  reprintUti,
                                                  receiptCopy);

        return PositiveError.NO_ERROR;
    }

    /**
     * Unlike unpackResult, the originator is read from a plain OriginatingApp string extra. A
     * reprint ack for another package returns null.
     */
    public static PositiveReprintAck unpackReprintAck(Context context, Intent i) {
        try {
            if ("com.brivaro.REPRINT_ACK".equals(i.getAction())) {

                String originatingApp = i.getStringExtra("OriginatingApp");
                if ((originatingApp != null) && originatingApp.equals(context.getApplicationInfo().packageName)) {
                    PositiveReprintAck pAck = new PositiveReprintAck();

                    pAck.setUti(i.getStringExtra("Uti"));
                    pAck.setResultType(i.getStringExtra("ReceiverResultType"));
                    pAck.setResultError(i.getStringExtra("ReceiverResultError"));

                    return pAck;
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Looks up stored statuses for a UTI. Here the UTI goes through getString, so a
     * whitespace-only value is rejected, unlike in queryTransaction.
     */
    public static PositiveError queryStatusFromDb(Context context, HashMap<CONFIG_TYPE, String> args) {
        Log.i(TAG, "queryStatusFromDb");

        if (context == null) {
            Log.i(TAG, "Invalid context");
            return PositiveError.INVALID_ARG;
        }

        if ((null == args) || args.isEmpty()) {
            Log.i(TAG, "No args");
            return PositiveError.INVALID_ARG;
        }

        String uti = getString(args.get(CONFIG_TYPE.CT_UTI),null);

        if (isNullOrEmpty(uti)) {
            Log.i(TAG, "Wrong args");
            return PositiveError.INVALID_ARG;
        }

        Messages.getInstance().sendStatusFromDbRequest(context,
                                                       context.getApplicationInfo().packageName,
                                                       uti);

        return PositiveError.NO_ERROR;
    }

    /**
     * Requires both the STATUS_FROM_DB_RESULT action and a matching OriginatingApp extra. The
     * Statuses extra is stored as the raw string the service sent.
     */
    public static PositiveStatusFromDbResult unpackStatusFromDb(Context context, Intent i) {
        Log.i(TAG, "unpackStatusFromDb");

        try {
            if ("com.brivaro.STATUS_FROM_DB_RESULT".equals(i.getAction())) {

                String originatingApp = i.getStringExtra("OriginatingApp");
                if ((originatingApp != null) && originatingApp.equals(context.getApplicationInfo().packageName)) {
                    PositiveStatusFromDbResult pAck = new PositiveStatusFromDbResult();

                    pAck.setUti(i.getStringExtra("Uti"));
                    pAck.setStatuses(i.getStringExtra("Statuses"));
                    pAck.setResultType(i.getStringExtra("ReceiverResultType"));
                    pAck.setResultError(i.getStringExtra("ReceiverResultError"));

                    return pAck;
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Public so receivers can compare a returned UTI against it. It is a fixed UTI-shaped string
     * that queryLastTransaction sends instead of a caller-supplied UTI.
     */
    public static final String QUERY_LAST_TRANSCATION_UTI = "LLLLLLLL-LLLL-LLLL-LLLL-LLLLLLLLLLLL";
    /**
     * Works like queryTransaction but takes no options and always sends the fixed UTI above. The
     * context is not null-checked.
     */
    public static PositiveError queryLastTransaction(Context context) {
        PositiveTransEvent positiveEvent = new PositiveTransEvent(PositiveEvent.EventType.QUERY_TRANS);
        positiveEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        positiveEvent.setUti(QUERY_LAST_TRANSCATION_UTI);

        // Send this event to PositiveSvc via IPC
        Messages.getInstance().sendTransactionRequest(context, positiveEvent);

        return PositiveError.NO_ERROR;
    }

    /**
     * Sends a CYCLE_KEYS event. Unlike most request methods, it accepts a null args map and then
     * treats printing as enabled.
     */
    public static PositiveError cycleKeys(Context context, HashMap<CONFIG_TYPE, String> args) {
        PositiveTransEvent positiveEvent = new PositiveTransEvent(PositiveEvent.EventType.CYCLE_KEYS);
        positiveEvent.setOriginatingAppName(context.getApplicationInfo().packageName);

        boolean disablePrinting = false;
        if (null != args)
            disablePrinting = getBooleanString(args.get(CONFIG_TYPE.CT_DISABLEPRINTING), false);
        positiveEvent.setDisablePrinting(disablePrinting);

        Messages.getInstance().sendTransactionRequest(context, positiveEvent);
        return PositiveError.NO_ERROR;
    }

    /**
     * Sends a QUERY_BATCH_COUNT event carrying only this app's package name. It reports NO_ERROR
     * once the message is handed off.
     */
    public static PositiveError queryBatch(Context context) {
        PositiveTransEvent positiveEvent = new PositiveTransEvent(PositiveEvent.EventType.QUERY_BATCH_COUNT);
        positiveEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        Messages.getInstance().sendTransactionRequest(context, positiveEvent);
        return PositiveError.NO_ERROR;
    }
}
