/*
 * Collects the outcome of a card read: terminal details, card data, an error enum with text and
 * code, and an identifier. Callers fill it with setters and then call getJSONObject. That method
 * serializes the fields through Gson, then reshapes the JSON by dropping the internal flag and
 * renaming the identifier key.
 */
package com.brivaro.libpositive.wrappers;

import com.google.gson.Gson;

import org.json.JSONObject;

public class PositiveCardAcquisitionResult {
    String terminalId;
    String softwareVersion;
    String cardPan;
    String cardExpiryDate;
    String cardScheme;
    String cardType;
    String cardToken;
    PositiveError error;
    String errorText;
    String errorCode;
    String UTI;
    /**
     * Readable through isCardAcquisitionDetails, but never exported, because getJSONObject removes
     * it.
     */
    boolean cardAcquisitionDetails = false;

    public void setCardAcquisitionDetails(boolean cardAcquisitionDetails) {
        this.cardAcquisitionDetails = cardAcquisitionDetails;
    }

    public void setCardExpiryDate(String cardExpiryDate) {
        this.cardExpiryDate = cardExpiryDate;
    }

    public void setCardPan(String cardPan) {
        this.cardPan = cardPan;
    }

    public void setCardScheme(String cardScheme) {
        this.cardScheme = cardScheme;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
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

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setUTI(String UTI) {
        this.UTI = UTI;
    }

    public boolean isCardAcquisitionDetails() {
        return cardAcquisitionDetails;
    }

    public String getUTI() {
        return UTI;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getCardPan() {
        return cardPan;
    }

    public String getCardExpiryDate() {
        return cardExpiryDate;
    }

    public String getCardScheme() {
        return cardScheme;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardToken() {
        return cardToken;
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

    /**
     * Returns null instead of throwing when building or editing the JSON fails, so callers must
     * null-check the result.
     */
    public JSONObject getJSONObject(){
        try {
            Gson gson = new Gson();

            // By default Gson omits null fields, so unset strings and a null error add no key at
            // all. An enum value is written by its constant name, for example NO_ERROR.
            JSONObject jsSale = new JSONObject( gson.toJson(this,PositiveCardAcquisitionResult.class) );

            // A primitive boolean is always serialized by Gson, so this key is present in practice
            // and is removed every time.
            if (jsSale.has("cardAcquisitionDetails"))
                jsSale.remove("cardAcquisitionDetails");
            // expose the UTI under a lower-case key
            if (jsSale.has("UTI")) {
                // The value moves to the new key, so an identifier ABC ends up under uti with no
                // UTI key left. If UTI was null, Gson already omitted it and neither key appears.
                String tranUTI = jsSale.getString("UTI");
                jsSale.remove("UTI");
                jsSale.put("uti", tranUTI);
            }
            return jsSale;
        }catch (Exception ex){
            return null;
        }
    }
}
