/*
 * Encodes each byte as a \xNN escape, so -1 becomes \xff.
 */
package com.veltevel.print

internal fun kickViaShellPayloadHex(payload: ByteArray): String =
    payload.joinToString("") { b -> String.format("\\x%02x", b.toInt() and 0xff) }
