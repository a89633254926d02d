/*
 * Carries one transaction history result across Android component or process boundaries by
 * implementing Parcelable. writeToParcel flattens the ten fields in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order, so the two together
 * define one layout. Setters fill an instance before it is written, and since the fields are
 * package-private, outside callers read them through the getters.
 */
package com.brivaro.libpositive.wrappers;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryTransResult implements Parcelable {
    /**
     * These defaults survive only with the no-argument constructor; the Parcel constructor
     * overwrites every field with whatever was written, including null strings.
     */
    String transType = "SALE_AUTO";
    String transApproved = "APPROVED";
    long transAmount;
    String transDate;
    String transPan;
    String rnn;
    int receiptNo;
    String pid;
    String cvmMethod;
    String currency;

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCvmMethod(String cvmMethod) {
        this.cvmMethod = cvmMethod;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setReceiptNo(int receiptNo) {
        this.receiptNo = receiptNo;
    }

    public void setRnn(String rnn) {
        this.rnn = rnn;
    }

    public void setTransAmount(long transAmount) {
        this.transAmount = transAmount;
    }

    public void setTransApproved(String transApproved) {
        this.transApproved = transApproved;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public void setTransPan(String transPan) {
        this.transPan = transPan;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public HistoryTransResult() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: two strings, a long, three
     * strings, an int, then three strings. Adding, dropping or reordering a field on only one side
     * misaligns every later read.
     */
    public HistoryTransResult(Parcel in ){
        transType = in.readString();
        transApproved = in.readString();
        transAmount = in.readLong();
        transDate = in.readString();
        transPan = in.readString();
        rnn = in.readString();
        receiptNo = in.readInt();
        pid = in.readString();
        cvmMethod = in.readString();
        currency = in.readString();
    }

    public String getTransType() {
        return transType;
    }

    public String getTransApproved() {
        return transApproved;
    }

    public long getTransAmount() {
        return transAmount;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getTransPan() {
        return transPan;
    }

    public String getRnn() {
        return rnn;
    }

    public int getReceiptNo() {
        return receiptNo;
    }

    public String getPid() {
        return pid;
    }

    public String getCvmMethod() {
        return cvmMethod;
    }

    public String getCurrency() {
        return currency;
    }


    /**
     * Android finds this field by name when rebuilding instances from a Parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<HistoryTransResult> CREATOR = new Parcelable.Creator<HistoryTransResult>() {
        @Override
        public HistoryTransResult createFromParcel(Parcel source) {
            return new HistoryTransResult(source);
        }

        @Override
        public HistoryTransResult[] newArray(int size) {
            return new HistoryTransResult[size];
        }
    };
    @Override
    public int describeContents() {
        // Zero declares that the flattened form holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order field for field, and a new
        // field needs a matching read at the same position.
        dest.writeString(transType);
        dest.writeString(transApproved);
        dest.writeLong(transAmount);
        dest.writeString(transDate);
        dest.writeString(transPan);
        dest.writeString(rnn);
        dest.writeInt(receiptNo);
        dest.writeString(pid);
        dest.writeString(cvmMethod);
        dest.writeString(currency);
    }
}
