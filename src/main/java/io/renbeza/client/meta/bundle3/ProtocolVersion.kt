/*
 * Versions are ordered by format first, then by version, and each comparison gives -1, 0 or 1.
 * toString prints the format first, so ProtocolVersion(3, 2) reads "2.3".
 */
package io.renbeza.client.meta.bundle3

import kotlin.math.sign

class ProtocolVersion(val version:Int, val format:Int = 1) : Comparable<ProtocolVersion> {
    override fun compareTo(other: ProtocolVersion): Int {
        val formatDiff = (format - other.format).sign
        if (formatDiff != 0) {
            return formatDiff
        }

        return (version - other.version).sign
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ProtocolVersion) return false
        if (other === this) return true

        return version == other.version && format == other.format
    }

    override fun hashCode(): Int {
        return version * format
    }

    override fun toString(): String {
        return "$format.$version"
    }
}
