/*
 * Completes one USB permission request for a given device. On the matching action, it records
 * whether permission was granted and releases the latch, so the thread waiting on it can continue.
 */
package com.veltevel.print

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

internal class UsbPermissionReceiver(
    private val device: UsbDevice,
    private val granted: AtomicBoolean,
    private val latch: CountDownLatch,
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        if (intent == null || intent.action != "com.veltevel.print.USB_PRINTER_PERMISSION") return
        val d = UsbEscPosPrinter.usbDeviceFrom(intent)
        // A broadcast naming another device is ignored. One carrying no readable device is still
        // accepted.
        if (d != null && d.deviceId != device.deviceId) return
        granted.set(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        latch.countDown()
    }
}
