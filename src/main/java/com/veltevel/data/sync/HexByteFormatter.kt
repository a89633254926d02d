/*
 * Holds a lambda formatting one byte as two lowercase hex digits.
 */
package com.veltevel.data.sync

private val HexByteFormatter = { b: Byte -> "%02x".format(b) }
