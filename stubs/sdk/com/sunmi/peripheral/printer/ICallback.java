/*
 * STAND-IN for the Sunmi printer SDK (com.sunmi:printerlibrary, com.sunmi.peripheral.printer), which no reachable
 * registry serves. Compile-time stand-in only: the members this app calls, with the SDK's names and shapes.
 * ICallback is the SDK's result callback for printer calls; the app always passes null.
 */
package com.sunmi.peripheral.printer;

public interface ICallback {
    void onRunResult(boolean isSuccess);

    void onReturnString(String result);

    void onRaiseException(int code, String msg);

    void onPrintResult(int code, String msg);
}
