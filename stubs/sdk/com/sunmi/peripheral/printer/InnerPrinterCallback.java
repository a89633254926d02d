/*
 * STAND-IN for the Sunmi printer SDK (com.sunmi:printerlibrary, com.sunmi.peripheral.printer), which no reachable
 * registry serves. Compile-time stand-in only: the members this app calls, with the SDK's names and shapes.
 */
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
