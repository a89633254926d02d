/*
 * Orders USB devices by ascending deviceId.
 */
package com.veltevel.print

import android.hardware.usb.UsbDevice
import kotlin.comparisons.compareValues

internal class UsbDeviceIdComparator : Comparator<UsbDevice> {
    override fun compare(a: UsbDevice, b: UsbDevice): Int =
        compareValues(a.deviceId, b.deviceId)
}
