/*
 * Builds a shell line that sets the port to 9600 raw, then writes the payload.
 */
package com.veltevel.print

internal fun kickViaShellSerialCmd(path: String, payloadHex: String): String =
    "stty -F $path 9600 raw -echo clocal cs8 && printf '$payloadHex' > $path"
