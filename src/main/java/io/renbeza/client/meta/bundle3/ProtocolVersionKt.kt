/*
 * Packs the format into the high 16 bits, so format 1 with version 3 encodes as 65539 and decodes
 * back.
 */
package io.renbeza.client.meta.bundle3

fun ProtocolVersion.encode() : Int {
    return (format shl 16) or version
}

fun decode(versionEncoded:Int) : ProtocolVersion {
    return ProtocolVersion(versionEncoded.toShort().toInt(), versionEncoded ushr 16)
}
