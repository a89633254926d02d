/*
 * Carries a payment transaction request between processes as a Parcelable event. It holds amounts,
 * transaction type, reversal receipt number, originating app, virtual terminal identity, user
 * credentials, references and timing. Constructors fix the base event type and start flag and set
 * the core transaction fields; everything else comes from setters or public fields. writeToParcel
 * appends these fields after the base event's fields in a fixed order that the Parcel constructor
 * mirrors. The message version decides whether a trailing gratuity amount is present.
 */
package com.brivaro.libpositive.events;

import android.os.Parcel;
import android.os.Parcelable;

public class PositiveTransEvent extends PositiveEvent implements Parcelable {

    /**
     * New events get this version through msgVersion's initializer. At version 4 and above, the
     * parcel carries gratuityAmount.
     */
    static final int POSITIVE_DEFAULT_VERSION_NUMBER = 4;

    /**
     * These fields are public as well as having setters, so callers can change them without going
     * through the accessors.
     */
    public byte sendReceipt;

    public String currencyCode;
    public double txAmount;
    public double cbAmount;
    public double vatAmount;
    public double extraAmount;

    public boolean isAmex;

    /**
     * amount is a whole long, while txAmount, cbAmount, vatAmount and extraAmount are doubles.
     * Both kinds are parcelled separately and no code here converts between them.
     */
    private long amount;
    private String transType;
    private long receiptNumberForReversal;
    private String originatingAppName;
    private String virtualTid;
    private String virtualMid;
    private String virtualName;
    private boolean disablePrinting = false;
    private String dateTimeyyyyMMddhhmmss;
    private String uti;
    private String departmentId;
    private String userId;
    private String userPwd;
    private String reference;
    private String rrn;
    private long cancelTime;
    private boolean legacy = false;
    /**
     * When an event is read from a parcel, the version byte overwrites this value, so received
     * events report the sender's version rather than this constant.
     */
    private byte msgVersion = POSITIVE_DEFAULT_VERSION_NUMBER;
    private long gratuityAmount;
    private String language;
    private boolean accessibilityMode = false;
    private String lastPreauthCode;

    public boolean isSilentSubmitTrans() {
        return silentSubmitTrans;
    }

    public void setSilentSubmitTrans(boolean silentSubmitTrans) {
        this.silentSubmitTrans = silentSubmitTrans;
    }

    private boolean silentSubmitTrans;

    public String getLastPreauthCode() {
        return lastPreauthCode;
    }

    public void setLastPreauthCode(String lastPreauthCode) {
        this.lastPreauthCode = lastPreauthCode;
    }



    public boolean isAccessibilityMode() {
        return accessibilityMode;
    }

    public void setAccessibilityMode(boolean accessibilityMode) {
        this.accessibilityMode = accessibilityMode;
    }

    /**
     * Writes the public isAmex field, which callers can also set directly.
     */
    public void setAmex(boolean amex) {
        isAmex = amex;
    }

    public boolean isAmex() {
        return isAmex;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setCancelTime(long cancelTime) {
        this.cancelTime = cancelTime;
    }

    public void setCbAmount(double cbAmount) {
        this.cbAmount = cbAmount;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDateTimeyyyyMMddhhmmss(String dateTimeyyyyMMddhhmmss) {
        this.dateTimeyyyyMMddhhmmss = dateTimeyyyyMMddhhmmss;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public void setDisablePrinting(boolean disablePrinting) {
        this.disablePrinting = disablePrinting;
    }

    public void setExtraAmount(double extraAmount) {
        this.extraAmount = extraAmount;
    }

    public void setGratuityAmount(long gratuityAmount) {
        this.gratuityAmount = gratuityAmount;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLegacy(boolean legacy) {
        this.legacy = legacy;
    }

    public void setMsgVersion(byte msgVersion) {
        this.msgVersion = msgVersion;
    }

    public void setOriginatingAppName(String originatingAppName) {
        this.originatingAppName = originatingAppName;
    }

    public void setReceiptNumberForReversal(long receiptNumberForReversal) {
        this.receiptNumberForReversal = receiptNumberForReversal;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public void setSendReceipt(byte sendReceipt) {
        this.sendReceipt = sendReceipt;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setTxAmount(double txAmount) {
        this.txAmount = txAmount;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public void setUti(String uti) {
        this.uti = uti;
    }

    public void setVatAmount(double vatAmount) {
        this.vatAmount = vatAmount;
    }

    public void setVirtualMid(String virtualMid) {
        this.virtualMid = virtualMid;
    }

    public void setVirtualName(String virtualName) {
        this.virtualName = virtualName;
    }

    public void setVirtualTid(String virtualTid) {
        this.virtualTid = virtualTid;
    }

    private int delayStartAfterSleep = 0;

    public byte getSendReceipt() {
        return sendReceipt;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public double getTxAmount() {
        return txAmount;
    }

    public double getCbAmount() {
        return cbAmount;
    }

    public double getVatAmount() {
        return vatAmount;
    }

    public double getExtraAmount() {
        return extraAmount;
    }

    public long getAmount() {
        return amount;
    }

    public long getReceiptNumberForReversal() {
        return receiptNumberForReversal;
    }

    public String getTransType() {
        return transType;
    }

    public String getOriginatingAppName() {
        return originatingAppName;
    }

    public String getVirtualTid() {
        return virtualTid;
    }

    public String getVirtualMid() {
        return virtualMid;
    }

    public String getVirtualName() {
        return virtualName;
    }

    /**
     * Reads the base fields through super, then this class's fields in the exact order
     * writeToParcel used. Booleans arrive as bytes, where any non-zero value means true. Any
     * exception ends reading silently and leaves the remaining fields at their defaults.
     */
    public PositiveTransEvent(Parcel in) {
        super(in);
        try {
            amount = in.readLong();
            transType = in.readString();
            receiptNumberForReversal = in.readLong();
            originatingAppName = in.readString();
            virtualTid = in.readString();
            virtualMid = in.readString();
            virtualName = in.readString();

            sendReceipt = in.readByte();
            currencyCode = in.readString();
            txAmount = in.readDouble();
            cbAmount = in.readDouble();
            vatAmount = in.readDouble();
            extraAmount = in.readDouble();

            // The version byte comes after the four double amounts and decides below whether the
            // gratuity long is read.
            msgVersion = in.readByte();
            disablePrinting = in.readByte() != 0;

            dateTimeyyyyMMddhhmmss = in.readString();
            uti = in.readString();
            departmentId = in.readString();
            userId = in.readString();
            userPwd = in.readString();
            reference = in.readString();
            rrn = in.readString();
            cancelTime = in.readLong();
            legacy = in.readByte() != 0;

            // Gratuity follows the legacy byte only from version 4 on. The dataAvail check skips
            // the read when nothing is left after the legacy byte. A version 3 parcel leaves
            // gratuityAmount at 0.
            if (msgVersion >= 4) {
                if (in.dataAvail() > 0)
                    gratuityAmount = in.readLong();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets only the base type and timestamp; forceStartPayment stays false and all transaction
     * fields keep their defaults.
     */
    public PositiveTransEvent(EventType type) {
        super(type);
    }

    /**
     * Delegates to the full constructor with rrn set to null.
     */
    public PositiveTransEvent(EventType type, boolean startImmediately, int amount, String transType,
                              long receiptNumberForReversal, String originatingAppName, String virtualTid,
                              String virtualMid, String virtualName) {
        this(type, startImmediately, amount, transType, receiptNumberForReversal, originatingAppName, virtualTid, virtualMid, virtualName, null);
    }

    /**
     * startImmediately becomes the base forceStartPayment flag. The int amount is widened to the
     * long amount field, so amounts above Integer.MAX_VALUE must be set through setAmount instead.
     */
    public PositiveTransEvent(EventType type, boolean startImmediately, int amount, String transType,
                              long receiptNumberForReversal, String originatingAppName, String virtualTid,
                              String virtualMid, String virtualName, String rrn) {
        super(type, startImmediately);
        this.amount = amount;
        this.transType = transType;
        this.receiptNumberForReversal = receiptNumberForReversal;
        this.originatingAppName = originatingAppName;
        this.virtualTid = virtualTid;
        this.virtualMid = virtualMid;
        this.virtualName = virtualName;
        this.rrn = rrn;
    }

    public static final Parcelable.Creator<PositiveTransEvent> CREATOR = new Parcelable.Creator<PositiveTransEvent>() {
        @Override
        public PositiveTransEvent createFromParcel(Parcel source) {
            return new PositiveTransEvent(source);
        }

        @Override
        public PositiveTransEvent[] newArray(int size) {
            return new PositiveTransEvent[size];
        }
    };

    public boolean isDisablePrinting() {
        return disablePrinting;
    }

    public String getDateTimeyyyyMMddhhmmss() {
        return dateTimeyyyyMMddhhmmss;
    }

    public String getUti() {
        return uti;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public String getReference() {
        return reference;
    }

    public String getRrn() {
        return rrn;
    }

    public long getCancelTime() {
        return cancelTime;
    }

    public boolean isLegacy() {
        return legacy;
    }

    public byte getMsgVersion() {
        return msgVersion;
    }

    public long getGratuityAmount() {
        return gratuityAmount;
    }

    public String getLanguage() {
        return language;
    }


    public int getDelayStartAfterSleep() {
        return delayStartAfterSleep;
    }

    public void setDelayStartAfterSleep(int delayStartAfterSleep) {
        this.delayStartAfterSleep = delayStartAfterSleep;
    }

    /**
     * Writes the base fields first through super, then these fields in the order the Parcel
     * constructor reads them, so any change here needs the same change there. With msgVersion 4
     * the parcel ends with the legacy byte followed by the gratuity long; with version 3 it ends
     * at the legacy byte. Any exception while writing is swallowed.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        try {
            dest.writeLong(amount);
            dest.writeString(transType);
            dest.writeLong(receiptNumberForReversal);
            dest.writeString(originatingAppName);
            dest.writeString(virtualTid);
            dest.writeString(virtualMid);
            dest.writeString(virtualName);

            dest.writeByte(sendReceipt);
            dest.writeString(currencyCode);
            dest.writeDouble(txAmount);
            dest.writeDouble(cbAmount);
            dest.writeDouble(vatAmount);
            dest.writeDouble(extraAmount);

            dest.writeByte(msgVersion);
            // Booleans are written as a single byte, 1 or 0, and read back with a non-zero test.
            dest.writeByte((byte) (disablePrinting ? 1 : 0));

            dest.writeString(dateTimeyyyyMMddhhmmss);
            dest.writeString(uti);
            dest.writeString(departmentId);
            dest.writeString(userId);
            dest.writeString(userPwd);
            dest.writeString(reference);
            dest.writeString(rrn);
            dest.writeLong(cancelTime);
            dest.writeByte((byte) (legacy ? 1 : 0));

            // Uses this event's own msgVersion, which matches the reader's check that reads the
            // gratuity only for version 4 and above.
            if (msgVersion >= 4)
                dest.writeLong(gratuityAmount);
        } catch (Exception ex) {
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
