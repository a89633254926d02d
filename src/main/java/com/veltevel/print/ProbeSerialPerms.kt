/*
 * Reports a device's name with its read/write access, or its name followed by "-" when the device
 * is missing.
 */
package com.veltevel.print

import java.io.File

internal fun probeSerialPerms(path: String): String {
    val f = File(path)
    if (!f.exists()) return "${f.name}-"
    return "${f.name}(r=${f.canRead()},w=${f.canWrite()})"
}
