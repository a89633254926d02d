/*
 * A screen with no UI that handles USB attach intents: if the intent carries a UsbDevice, it asks
 * UsbEscPosPrinter to request permission for attached printers, then closes.
 */
package com.veltevel.print

import android.app.Activity
import android.os.Bundle

/**
 * Handles USB device attach intents. Requests USB permission for attached ESC/POS printers.
 */
class UsbPrinterAttachActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val device = usbDeviceFromIntent()
        if (device != null) {
            UsbEscPosPrinter.requestPermissionForAttachedPrinters(this)
        }
        // Finishes in every case, even when the intent carries no device.
        finish()
    }

    /**
     * Android 13 and above use the typed getParcelableExtra overload; older versions use the
     * deprecated untyped call.
     */
    private fun usbDeviceFromIntent(): android.hardware.usb.UsbDevice? =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, android.hardware.usb.UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE)
        }
}
