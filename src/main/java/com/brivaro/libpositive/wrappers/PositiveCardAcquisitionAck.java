/*
 * Pairs an identifier string with an amount held as a long, and the plain accessors set and read
 * both without validation.
 */
package com.brivaro.libpositive.wrappers;

public class PositiveCardAcquisitionAck {
    String uti;
    long amount;

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setUti(String uti) {
        this.uti = uti;
    }

    public String getUti() {
        return uti;
    }

    public long getAmount() {
        return amount;
    }
}
