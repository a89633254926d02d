/*
 * Holds the outcome of one card payment transaction and turns it into a JSON object for callers.
 * Setters fill the fields one by one as results arrive, and the getters read them back unchanged.
 * getJSONObject serializes every field with Gson, then edits the tree with org.json: it drops the
 * internal flags, may drop two fields depending on the command string, rewrites the EMV cryptogram
 * as a hex string and renames the UTI key. byteArrayToHexString does the hex step and is public
 * and static, so other code can use it too.
 */
package com.brivaro.libpositive.wrappers;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

public class PositiveTransResult {


    /**
     * These outcome flags start false, and only their setters change them. Because they are
     * primitives, Gson always writes them, so each appears in the JSON, either true or false.
     */
    boolean transApproved  = false;
    boolean transDeferred  = false;
    boolean transPartiallyApproved = false;

    // basic  data
    String softwareVersion;
    String terminalId;
    String merchantId;
    String messageNo;
    String merchantName;
    String[] merchantLocation;
    String UTI;
    String stan;
    String merchantTokenId;
    /**
     * Every amount is a long and reaches the JSON as a plain number, with no scaling, formatting
     * or check that the amounts add up.
     */
    long amountTrans;   // amount Value
    float surchargeRate;
    long amountSurcharge;   // amount Value
    long amountDiscount;
    long amountCashback;
    long amountGratuity;
    String merchantReference;
    String retrievalReferenceNumber;
    String authorisationCode;
    String responseCode; // response
    String transCurrencyCode;

    String cardPan; // card details
    String cardScheme;
    String cardPanSequenceNumber;
    String cardExpiryDate;
    String cardStartDate;
    String cardType;
    String cardToken;

    String paymentId; // token results data
    String shortPaymentId;
    String fingerPrint;
    String L4PTokenId;

    String emvAid;
    String emvTsi;
    String emvTvr;
    String emvCardholderName;
    /**
     * getJSONObject reads only the first 8 bytes of this array and writes them as a 16-character
     * hex string, so any bytes past the eighth do not appear in the JSON.
     */
    byte[] emvCryptogram;
    String emvCryptogramType;
    /**
     * Unlike the cryptogram, the signature is not rewritten, so the JSON carries it in Gson's
     * default form, an array of numbers.
     */
    byte[] digitalSignature;

    boolean cvmSigRequired;
    boolean cvmPinVerified;
    String[] cardholderReceipt;

    String[] merchantReceipt;

    String cardTypeExtra;
    String transDateTime;
    long transDateTimeEpoch;
    long penniesAmount;  // denormalised amount
    int receiptNumber=0;

    /**
     * These fields default to empty strings, not null, so they always appear as keys in the JSON.
     * String fields left null are left out, since Gson skips nulls by default.
     */
    String selectedAcquirerId = "";
    String externalMerchantId = "";
    String cardDataEntryModeCode = "";
    String cvmCode = "";
    String authorizationTypeCode = "";
    String discountInfoMessage = "";
    /**
     * getJSONObject always strips these two flags, so they are read only through isTransResponse
     * and isTransDetails.
     */
    boolean transResponse;
    boolean transDetails;

    boolean transCancelled = false;

    /**
     * Although this field is private, Gson reads fields reflectively, so transType is still
     * written to the JSON.
     */
    private String transType;

    public void setAmountCashback(long amountCashback) {
        this.amountCashback = amountCashback;
    }

    public void setAmountDiscount(long amountDiscount) {
        this.amountDiscount = amountDiscount;
    }

    public void setAmountGratuity(long amountGratuity) {
        this.amountGratuity = amountGratuity;
    }

    public void setAmountSurcharge(long amountSurcharge) {
        this.amountSurcharge = amountSurcharge;
    }

    public void setAmountTrans(long amountTrans) {
        this.amountTrans = amountTrans;
    }

    public void setAuthorisationCode(String authorisationCode) {
        this.authorisationCode = authorisationCode;
    }

    public void setAuthorizationTypeCode(String authorizationTypeCode) {
        this.authorizationTypeCode = authorizationTypeCode;
    }

    public void setCardDataEntryModeCode(String cardDataEntryModeCode) {
        this.cardDataEntryModeCode = cardDataEntryModeCode;
    }

    public void setCardExpiryDate(String cardExpiryDate) {
        this.cardExpiryDate = cardExpiryDate;
    }

    public void setCardPan(String cardPan) {
        this.cardPan = cardPan;
    }

    public void setCardPanSequenceNumber(String cardPanSequenceNumber) {
        this.cardPanSequenceNumber = cardPanSequenceNumber;
    }

    public void setCardScheme(String cardScheme) {
        this.cardScheme = cardScheme;
    }

    public void setCardStartDate(String cardStartDate) {
        this.cardStartDate = cardStartDate;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCardTypeExtra(String cardTypeExtra) {
        this.cardTypeExtra = cardTypeExtra;
    }

    public void setCardholderReceipt(String[] cardholderReceipt) {
        this.cardholderReceipt = cardholderReceipt;
    }

    public void setCvmCode(String cvmCode) {
        this.cvmCode = cvmCode;
    }

    public void setCvmPinVerified(boolean cvmPinVerified) {
        this.cvmPinVerified = cvmPinVerified;
    }

    public void setCvmSigRequired(boolean cvmSigRequired) {
        this.cvmSigRequired = cvmSigRequired;
    }

    /**
     * The setter stores the caller's array reference, so later changes to that array by the caller
     * show up here and in the JSON.
     */
    public void setDigitalSignature(byte[] digitalSignature) {
        this.digitalSignature = digitalSignature;
    }

    public void setDiscountInfoMessage(String discountInfoMessage) {
        this.discountInfoMessage = discountInfoMessage;
    }

    public void setEmvAid(final String argEmvAid) {
        this.emvAid = argEmvAid;
    }

    public void setEmvCardholderName(final String argCardholderName) {
        this.emvCardholderName = argCardholderName;
    }

    /**
     * The array is kept by reference, not copied, and getJSONObject needs at least 8 elements in
     * it, as noted there.
     */
    public void setEmvCryptogram(final byte[] argCryptogram) {
        this.emvCryptogram = argCryptogram;
    }

    public void setEmvCryptogramType(final String argCryptogramType) {
        this.emvCryptogramType = argCryptogramType;
    }
    public void setEmvTsi(final String argEmvTsi) {
        this.emvTsi = argEmvTsi;
    }


    public void setEmvTvr(final String argEmvTvr) {
        this.emvTvr = argEmvTvr;
    }


    public void setError(PositiveError error) {
        this.error = error;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setExternalMerchantId(String externalMerchantId) {
        this.externalMerchantId = externalMerchantId;
    }

    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    public void setL4PTokenId(String l4PTokenId) {
        // No this. is needed here because the parameter's name differs from the field's name in
        // case, so the assignment reaches the field.
        L4PTokenId = l4PTokenId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantLocation(String[] merchantLocation) {
        this.merchantLocation = merchantLocation;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setMerchantReceipt(String[] merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }

    public void setMerchantReference(String merchantReference) {
        this.merchantReference = merchantReference;
    }

    public void setMerchantTokenId(String merchantTokenId) {
        this.merchantTokenId = merchantTokenId;
    }

    public void setMessageNo(String messageNo) {
        this.messageNo = messageNo;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setPenniesAmount(long penniesAmount) {
        this.penniesAmount = penniesAmount;
    }

    public void setReceiptNumber(int receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setRetrievalReferenceNumber(String retrievalReferenceNumber) {
        this.retrievalReferenceNumber = retrievalReferenceNumber;
    }

    public void setSelectedAcquirerId(String selectedAcquirerId) {
        this.selectedAcquirerId = selectedAcquirerId;
    }

    public void setShortPaymentId(String shortPaymentId) {
        this.shortPaymentId = shortPaymentId;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setStan(String stan) {
        this.stan = stan;
    }

    public void setSurchargeRate(float surchargeRate) {
        this.surchargeRate = surchargeRate;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setTransApproved(boolean transApproved) {
        this.transApproved = transApproved;
    }

    public void setTransCancelled(boolean transCancelled) {
        this.transCancelled = transCancelled;
    }

    public void setTransCurrencyCode(String transCurrencyCode) {
        this.transCurrencyCode = transCurrencyCode;
    }

    public void setTransDateTime(String transDateTime) {
        this.transDateTime = transDateTime;
    }

    public void setTransDateTimeEpoch(long transDateTimeEpoch) {
        this.transDateTimeEpoch = transDateTimeEpoch;
    }

    public void setTransDeferred(boolean transDeferred) {
        this.transDeferred = transDeferred;
    }

    public void setTransDetails(boolean transDetails) {
        this.transDetails = transDetails;
    }

    public void setTransPartiallyApproved(boolean transPartiallyApproved) {
        this.transPartiallyApproved = transPartiallyApproved;
    }

    public void setTransResponse(boolean transResponse) {
        this.transResponse = transResponse;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setUTI(String UTI) {
        this.UTI = UTI;
    }

    /**
     * The error fields are declared after the setters but are ordinary fields, so Gson serializes
     * them too, and the error object appears as a nested JSON object when it is not null.
     */
    PositiveError error;

    String errorText;
    String errorCode;



    public String getTransType() {
        return transType;
    }



    public boolean isTransResponse() {
        return transResponse;
    }

    public boolean isTransDetails() {
        return transDetails;
    }

    public boolean isTransApproved() {
        return transApproved;
    }

    public boolean isTransDeferred() {
        return transDeferred;
    }

    public boolean isTransPartiallyApproved() {
        return transPartiallyApproved;
    }

    public boolean isTransCancelled() {
        return transCancelled;
    }



    public String getUTI() {return UTI;}


    public long getAmountTrans() {
        return amountTrans;
    }

    public long getAmountGratuity() {
        return amountGratuity;
    }

    public long getAmountCashback() {
        return amountCashback;
    }

    public long getAmountDiscount() {
        return amountDiscount;
    }

    public long getAmountSurcharge() {
        return amountSurcharge;
    }

    public float getSurchargeRate() {
        return surchargeRate;
    }


    public boolean isCvmSigRequired() {
        return cvmSigRequired;
    }

    public boolean isCvmPinVerified() {
        return cvmPinVerified;
    }

    public String getTransCurrencyCode() {
        return transCurrencyCode;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getMerchantReference() {
        return merchantReference;
    }

    public int getReceiptNumber() {
        return receiptNumber;
    }

    public String getRetrievalReferenceNumber() {
        return retrievalReferenceNumber;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getStan() {
        return stan;
    }

    public String getAuthorisationCode() {
        return authorisationCode;
    }

    public String getMerchantTokenId() {
        return merchantTokenId;
    }

    public String getCardPan() {
        return cardPan;
    }

    public String getCardExpiryDate() {
        return cardExpiryDate;
    }

    public String getCardStartDate() {
        return cardStartDate;
    }

    public String getCardScheme() {
        return cardScheme;
    }

    public String getCardPanSequenceNumber() {
        return cardPanSequenceNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getShortPaymentId() {
        return shortPaymentId;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public String getEmvAid() {
        return emvAid;
    }

    public String getEmvTsi() {
        return emvTsi;
    }

    public String getEmvTvr() {
        return emvTvr;
    }

    public String getEmvCardholderName() {
        return emvCardholderName;
    }

    public byte[] getEmvCryptogram() {
        return emvCryptogram;
    }

    public String getEmvCryptogramType() {
        return emvCryptogramType;
    }

    public PositiveError getError() {
        return error;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String[] getCardholderReceipt() {
        return cardholderReceipt;
    }

    public String[] getMerchantReceipt() {
        return merchantReceipt;
    }

    public String getCardTypeExtra() {
        return cardTypeExtra;
    }

    public long getTransDateTimeEpoch() {
        return transDateTimeEpoch;
    }

    public String getTransDateTime() {
        return transDateTime;
    }

    public long getPenniesAmount() {
        return penniesAmount;
    }

    public String getCardToken() {
        return cardToken;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String[] getMerchantLocation() {
        return merchantLocation;
    }

    public String getL4PTokenId() {
        return L4PTokenId;
    }

    public String getMessageNo() {
        return messageNo;
    }

    public byte[] getDigitalSignature() {
        return digitalSignature;
    }

    public String getSelectedAcquirerId() {
        return selectedAcquirerId;
    }

    public String getExternalMerchantId() {
        return externalMerchantId;
    }

    public String getCardDataEntryModeCode() {
        return cardDataEntryModeCode;
    }

    public String getCvmCode() {
        return cvmCode;
    }

    public String getAuthorizationTypeCode() {
        return authorizationTypeCode;
    }

    public String getDiscountInfoMessage() {
        return discountInfoMessage;
    }

    /**
     * Passes an empty command, which is not null and lacks the marker substring, so this form
     * always drops transPartiallyApproved and L4PTokenId.
     */
    public JSONObject getJSONObject()
    {
        return this.getJSONObject("");
    }
    /**
     * Builds the JSON in two passes, a full Gson dump and then edits on the org.json tree. The
     * command only decides whether two fields stay. A null command keeps them, as does any command
     * containing the marker substring in any letter case. Any exception in either pass makes the
     * whole method return null rather than a partly edited object.
     */
    public JSONObject getJSONObject(String argCommand) {


    // This starts as null, so a failure before the JSONObject is built still ends in null.
    JSONObject jsonObj = null;
        try {
        Gson GSON = new Gson();

        // Passing the class explicitly makes Gson serialize the fields declared on
        // PositiveTransResult. Gson writes each field under its Java name, which is why the later
        // edits look up keys such as "UTI" and "L4PTokenId" spelled exactly as the fields are.
        final String jsonStuff = GSON.toJson(this, PositiveTransResult.class);
        jsonObj = new JSONObject(jsonStuff);

        // The has() checks keep remove() from acting on keys that are absent. For these primitive
        // booleans the keys are always present.
        if (jsonObj.has("transDetails"))
                jsonObj.remove("transDetails");

            if (jsonObj.has("transResponse"))
                jsonObj.remove("transResponse");


            // The command is lower-cased before the check, so for example "SALE" loses both
            // fields, while null or a command containing the marker in any case keeps them.
            if (( argCommand != null ) && !argCommand.toLowerCase().contains("optomany")) {
                if (jsonObj.has("transPartiallyApproved"))
                    jsonObj.remove("transPartiallyApproved");

                // L4PTokenId is a String field and is only present in the tree when it was set to
                // a value other than null.
                if (jsonObj.has("L4PTokenId"))
                    jsonObj.remove("L4PTokenId");
            }

            if (jsonObj.has("emvCryptogram")) {

                // The buffer has a fixed size of 8. If the array has fewer elements, getInt
                // throws, and the catch below returns null for the whole object.
                byte[] crytogramByte = new byte[8];

                // Gson wrote the byte[] as an array of signed numbers, for example -1 for 0xFF.
                // The cast back to byte restores the original bits before the hex conversion.
                JSONArray arr = jsonObj.getJSONArray("emvCryptogram");

                if (arr != null) {

                    for (int i = 0; i < 8; i++) {
                        crytogramByte[i] = (byte) ((int) arr.getInt(i));
                    }

                    byte[] byteArray = crytogramByte;
                    String hexString = byteArrayToHexString(byteArray);

                    // remove and then put replaces the array with the string under the same key,
                    // so consumers see one hex string instead of a number array.
                    jsonObj.remove("emvCryptogram");
                    jsonObj.put("emvCryptogram", hexString);
                }
            }

            // Only the key's case changes, for example {"UTI":"A1"} becomes {"uti":"A1"}. When UTI
            // is null, Gson omits it and this step is skipped.
            if (jsonObj.has("UTI")) {
                String UTI = jsonObj.getString("UTI");
                jsonObj.remove("UTI");
                jsonObj.put("uti", UTI);
            }


    } catch (Exception E) {
        // Any failure is swallowed, so callers must treat a null result as "could not serialize".
        // No partial JSON is ever returned.
        return null;
    }

    return jsonObj;
    }

    /**
     * Returns an empty string for a null input and also for an empty array, so callers cannot tell
     * those two cases apart from the result.
     */
    public static String byteArrayToHexString(final byte[] b) {
        if (null == b)
            return "";
        int len = b.length;
        StringBuilder cArray = new StringBuilder();
        for (int i = 0; i < len; i++)
            cArray.append(Integer.toHexString(b[i] & 0xFF | 0xFFFFFF00).substring(6));
        // Integer.toHexString gives lowercase digits, so the result is upper-cased once at the
        // end. For example, bytes {0x0A, -1} give "0AFF".
        return cArray.toString().toUpperCase();
    }
}
