/*
 * STAND-IN for the Sunmi printer SDK (com.sunmi:printerlibrary, com.sunmi.peripheral.printer), which no reachable
 * registry serves. Compile-time stand-in only: the members this app calls, with the SDK's names and shapes.
 * The SDK binds the Sunmi inner-printer system service (present on Sunmi devices only) through its own AIDL;
 * that binding is not part of this stand-in, so bindService reports that no inner printer service was bound,
 * as the SDK does on a device without one.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    private InnerPrinterManager() {
    }

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        return false;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) {
    }
}
