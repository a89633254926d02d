/*
 * STAND-IN for the Sunmi printer SDK (com.sunmi:printerlibrary, com.sunmi.peripheral.printer), which no reachable
 * registry serves. Compile-time stand-in only: the members this app calls, with the SDK's names and shapes.
 * In the SDK this is the AIDL interface of the built-in printer service; here only the calls the app makes.
 */
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

public interface SunmiPrinterService {
    /** Paper spec of the inner printer: 1 = 58mm, 2 = 80mm. */
    int getPrinterPaper() throws RemoteException;

    void printerInit(ICallback callback) throws RemoteException;

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    void openDrawer(ICallback callback) throws RemoteException;
}
