/*
 * Defines the base event passed between components as an Android Parcelable, holding an event
 * type, a creation timestamp in milliseconds and a forceStartPayment flag. Subclasses call the
 * Parcel constructor and writeToParcel through super, so these base fields sit at the start of
 * every subclass parcel. The type is written as its enum ordinal, which ties the parcel format to
 * the order of the EventType constants.
 */
package com.brivaro.libpositive.events;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PositiveEvent implements Parcelable {
    /**
     * A constant's position in this list is its wire value; for example, RUN_CARD_ACQUISITION is
     * ordinal 17. Inserting or reordering constants changes what a given number means to senders
     * and receivers, while appending keeps the earlier values.
     */
    public enum EventType{
        AUTO_REC            (false, true, false),
        AUTO_START          (true, false, false),
        RUN_UPDATE          (false, true, false),
        HEART_BEAT          (false, true, true),
        BATCH_UPLOAD        (false, true, false),
        RUN_TRANS           (false, true, false),
        CANCEL_TRANS        (false, true, false),
        CANCEL_TRANS2       (false, true, false),
        QUERY_TRANS         (false, true, true),
        REBOOT              (true, true, false),
        RUN_TRANS_SILENT    (false, true, true),
        AUTO_REBOOT         (false, false, false),
        Z_REPORT            (false, true, false),
        X_REPORT            (false, true, false),
        HISTORY_REPORT      (false, true, false),
        USER_ADMIN          (false, true, true),
        CLEAR_DATABASE      (false, true, false),
        RUN_CARD_ACQUISITION (false, true, false),
        QUERY_CARD_ACQUISITION (false, true, true),
        CANCEL_CARD_ACQUISITION (false, true, true),
        SETTLE_CARD_ACQUISTION(false, true, true),
        REPRINT             (false, true, false),
        QUERY_STATUS_FROM_DB (false, true, true),
        SUBMIT_TRANS        (false, true, false),
        QUERY_BATCH_COUNT   (false, true, true),
        CYCLE_KEYS          (false, true, false);

        /**
         * The three flags are set per constant in the order showSplashScreen, hideWhenDone,
         * backgroundTask, so HEART_BEAT is (false, true, true). They are public and not final, so
         * a change to one is seen by every event of that constant.
         */
        public boolean showSplashScreen;
        public boolean hideWhenDone;
        public boolean backgroundTask;

        EventType(boolean showSplashScreen, boolean hideWhenDone, boolean backgroundTask){
            this.showSplashScreen = showSplashScreen;
            this.hideWhenDone = hideWhenDone;
            this.backgroundTask = backgroundTask;
        }
    }

    private EventType type;

    public void setForceStartPayment(boolean forceStartPayment) {
        this.forceStartPayment = forceStartPayment;
    }

    public void setGenericBool(boolean genericBool) {
        this.genericBool = genericBool;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    private long timestamp;
    private boolean forceStartPayment;
    private boolean genericBool;

    public EventType getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isForceStartPayment() {
        return forceStartPayment;
    }

    public boolean isGenericBool() {
        return genericBool;
    }

    /**
     * The timestamp comes from the system clock at construction, in milliseconds since the epoch.
     */
    public PositiveEvent(EventType type){
        this.type = type;
        this.timestamp = new Date().getTime();
        forceStartPayment = false;
    }

    public PositiveEvent(EventType type, boolean forceStartPayment){
        this.type = type;
        this.timestamp = new Date().getTime();
        this.forceStartPayment = forceStartPayment;
    }
    /**
     * Reads exactly what writeToParcel writes, in order: the type ordinal as an int, the timestamp
     * as a long, then forceStartPayment as an int where only 1 means true. With 26 constants,
     * valid ordinals run from 0 to 25.
     */
    public PositiveEvent(Parcel in){
        int eventValue = in.readInt();
        // An unknown ordinal leaves the type unset
        if(eventValue >= 0 && eventValue < EventType.values().length){
            type = EventType.values()[eventValue];
        }
        timestamp = in.readLong();
        forceStartPayment = in.readInt() == 1;
    }

    public static final Creator<PositiveEvent> CREATOR = new Creator<PositiveEvent>() {
        @Override
        public PositiveEvent createFromParcel(Parcel source) {
            return new PositiveEvent(source);
        }

        @Override
        public PositiveEvent[] newArray(int size) {
            return new PositiveEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Calls ordinal() on type, so type must be non-null here. An event read with an unknown
        // ordinal has no type and throws NullPointerException if written again.
        dest.writeInt(type.ordinal());
        dest.writeLong(timestamp);
        dest.writeInt(forceStartPayment ? 1:0);
    }
}
