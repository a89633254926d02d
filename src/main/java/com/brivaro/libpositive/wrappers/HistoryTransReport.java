/*
 * Holds one transaction history entry as public fields with setters and getters, and no method
 * does more than store or return a value. Because the fields are public, callers can also read or
 * write them directly without going through the accessors.
 */
package com.brivaro.libpositive.wrappers;

public class HistoryTransReport {
    public int receiptNumber;
    /**
     * These defaults stay in place until a setter replaces them, so an entry built without calling
     * setTransType or setTransApproved still reads SALE and APPROVED.
     */
    public String transType = "SALE";
    public String transApproved = "APPROVED";
    /**
     * Nothing here checks the amount or receipt number, and unset ones read as zero while unset
     * strings read as null.
     */
    public long totalAmountTrans;
    public String transDateTime;
    public String cardPan;
    public String retrievalReferenceNumber;

    public void setCardPan(String cardPan) {
        this.cardPan = cardPan;
    }

    public void setReceiptNumber(int receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setRetrievalReferenceNumber(String retrievalReferenceNumber) {
        this.retrievalReferenceNumber = retrievalReferenceNumber;
    }

    public void setTotalAmountTrans(long totalAmountTrans) {
        this.totalAmountTrans = totalAmountTrans;
    }

    public void setTransApproved(String transApproved) {
        this.transApproved = transApproved;
    }

    public void setTransDateTime(String transDateTime) {
        this.transDateTime = transDateTime;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getTransType() {
        return transType;
    }

    public String getTransApproved() {
        return transApproved;
    }

    public long getTotalAmountTrans() {
        return totalAmountTrans;
    }

    public String getTransDateTime() {
        return transDateTime;
    }

    public String getCardPan() {
        return cardPan;
    }

    public String getRetrievalReferenceNumber() {
        return retrievalReferenceNumber;
    }

    public int getReceiptNumber() {
        return receiptNumber;
    }
}
