/*
 * Describes a transaction acknowledgement: type, identifier, main, gratuity and cashback amounts
 * as longs, a currency code and a response override string. Everything is set and read through
 * plain accessors with no checks or conversion.
 */
package com.brivaro.libpositive.wrappers;

public class PositiveTransAck {
    private String transType;//transaction type
    String uti;//trans UTI
    /**
     * Amounts carry no unit conversion or range check here; unset amounts read as zero and unset
     * strings as null.
     */
    long amountTrans;
    long amountGratuity;//gratuity
    long amountCashback; //cashback
    String transCurrencyCode;//currency code
    /**
     * Stored and returned unchanged, since nothing in this class interprets it.
     */
    String responseOverride;

    public void setAmountCashback(long amountCashback) {
        this.amountCashback = amountCashback;
    }

    public void setAmountGratuity(long amountGratuity) {
        this.amountGratuity = amountGratuity;
    }

    public void setAmountTrans(long amountTrans) {
        this.amountTrans = amountTrans;
    }

    public void setResponseOverride(String responseOverride) {
        this.responseOverride = responseOverride;
    }

    public void setTransCurrencyCode(String transCurrencyCode) {
        this.transCurrencyCode = transCurrencyCode;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setUti(String uti) {
        this.uti = uti;
    }

    public String getTransType() {
        return transType;
    }

    public String getUti() {
        return uti;
    }

    public long getAmountTrans() {
        return amountTrans;
    }

    public long getAmountGratuity() {
        return amountGratuity;
    }

    public long getAmountCashback() {
        return amountCashback;
    }

    public String getTransCurrencyCode() {
        return transCurrencyCode;
    }

    public String getResponseOverride() {
        return responseOverride;
    }
}
