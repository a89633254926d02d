/*
 * Carries a card-acquisition request between processes as a Parcelable event. Each of the three
 * short constructors fixes the base event type (run, query or cancel) and fills the fields that
 * request needs. The other values come from setters. Serialization places this class's fields
 * after the base event's fields, so writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.brivaro.libpositive.events;

import android.os.Parcel;
import android.os.Parcelable;

public class PositiveCardAcquisitionEvent extends PositiveEvent implements Parcelable{

    /**
     * Every constructor assigns this to msgVersion. The int constant can be stored in a byte
     * because its value fits.
     */
    static final int POSITIVE_DEFAULT_VERSION_NUMBER = 1;
    private byte msgVersion;

    private String originatingAppName;

    private String transType;

    private String language;

    private long amount;

    private long cancelTime;

    private String uti;

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setCancelTime(long cancelTime) {
        this.cancelTime = cancelTime;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMsgVersion(byte msgVersion) {
        this.msgVersion = msgVersion;
    }

    public void setOriginatingAppName(String originatingAppName) {
        this.originatingAppName = originatingAppName;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setUti(String uti) {
        this.uti = uti;
    }

    /**
     * Reads the base fields first through super, then this class's fields in the order
     * writeToParcel wrote them: version byte, app name, transaction type, amount, cancel time,
     * uti. If a read throws, the exception is swallowed and the fields not yet read keep their
     * defaults. msgVersion keeps the default only when its own read fails.
     */
    public PositiveCardAcquisitionEvent(Parcel in){
        super(in);
        msgVersion = POSITIVE_DEFAULT_VERSION_NUMBER;
        try{
            msgVersion = in.readByte();
            originatingAppName = in.readString();
            transType = in.readString();
            amount = in.readLong();
            cancelTime = in.readLong();
            uti = in.readString();
        }catch (Exception ex){}

    }

    /**
     * Builds a run request with forceStartPayment false, and sets uti to an empty string rather
     * than leaving it null.
     */
    public PositiveCardAcquisitionEvent(String originatingAppName, long amount){
        super(EventType.RUN_CARD_ACQUISITION, false);
        msgVersion = POSITIVE_DEFAULT_VERSION_NUMBER;
        this.originatingAppName = originatingAppName;
        this.amount = amount;
        this.uti = "";
    }

    /**
     * Builds a query for an earlier acquisition identified by uti, with amount zero.
     */
    public PositiveCardAcquisitionEvent(String originatingAppName, String uti){
        super(EventType.QUERY_CARD_ACQUISITION, false);
        msgVersion = POSITIVE_DEFAULT_VERSION_NUMBER;
        this.originatingAppName = originatingAppName;
        this.amount = 0;
        this.uti = uti;
    }

    public PositiveCardAcquisitionEvent(String originatingAppName){
        super(EventType.CANCEL_CARD_ACQUISITION, false);
        msgVersion = POSITIVE_DEFAULT_VERSION_NUMBER;
        this.originatingAppName = originatingAppName;
        this.amount = 0;
        this.uti = uti;
    }

    public byte getMsgVersion() {
        return msgVersion;
    }

    public String getOriginatingAppName() {
        return originatingAppName;
    }

    public String getTransType() {
        return transType;
    }

    public String getLanguage() {
        return language;
    }

    public long getAmount() {
        return amount;
    }

    public long getCancelTime() {
        return cancelTime;
    }

    public String getUti() {
        return uti;
    }
    public static final Creator<PositiveCardAcquisitionEvent> CREATOR = new Creator<PositiveCardAcquisitionEvent>() {
        @Override
        public PositiveCardAcquisitionEvent createFromParcel(Parcel source) {
            return new PositiveCardAcquisitionEvent(source);
        }

        @Override
        public PositiveCardAcquisitionEvent[] newArray(int size) {
            return new PositiveCardAcquisitionEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes super's fields first so the Parcel constructor can read them back with super(in)
     * before its own. Any exception while writing is swallowed, which leaves the parcel partly
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        try{
            dest.writeByte(msgVersion);
            dest.writeString(originatingAppName);
            dest.writeString(transType);
            dest.writeLong(amount);
            dest.writeLong(cancelTime);
            dest.writeString(uti);
        }catch(Exception ex){}
    }
}
