/*
 * Models a version as major, minor, a patch string that may carry a dash suffix, and a build
 * number, and lets it travel through Android Parcels. The numeric patch is parsed from the patch
 * string on demand and drives ordering and padded formatting, while equality uses the raw patch
 * text. Within this class, build is only written to and read from the parcel.
 */
package io.renbeza.client.meta.util

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects
import kotlin.math.sign

class Version(
        val major: Int,
        val minor: Int,
        val patch: String,
        val build: Int): Comparable<Version>, Parcelable {

    /**
     * With patchDigits set, the padded patch number is followed by the text after the first dash;
     * Version(0, 162, "6-beta") with 2, 2, 2 gives 00.162.06-beta, and padding never truncates.
     * Without patchDigits, the raw patch or just its number is used.
     */
    fun format(majorDigits: Int? = null, minorDigits: Int? = null, patchDigits: Int? = null, includePatchSuffix: Boolean = true): String {

        var majorString = major.toString()
        var minorString = minor.toString()
        var patchString: Any
        if (majorDigits != null) {
            majorString = majorString.padStart(majorDigits, '0')
        }

        if (minorDigits != null) {
            minorString = minorString.padStart(minorDigits, '0')
        }

        if (patchDigits != null) {
            patchString = patchNumber.toString().padStart(patchDigits, '0')

            if (includePatchSuffix) {
                val patchSuffix = patch.substringAfter("-")
                if (patchSuffix.isNotBlank()) {
                    patchString = "$patchString-$patchSuffix"
                }
            }

        } else {
            patchString = if (includePatchSuffix) patch else patchNumber
        }

        return "$majorString.$minorString.$patchString"
    }

    fun formatNamed(name: String?,
                    majorDigits: Int? = null,
                    minorDigits: Int? = null,
                    patchDigits: Int? = null,
                    includePatchSuffix: Boolean = true,
                    buildTime: Long? = null,
                    includeBuildTime: Boolean = buildTime != null,
                    buildGitSha: String? = null,
                    includeBuildGitSha: Boolean = buildGitSha != null): String {

        var s = format(majorDigits, minorDigits, patchDigits, includePatchSuffix)
        if (!name.isNullOrBlank()) {
            s = "$name:$s"
        }
        var prefixDone = false
        // Build time and SHA share one parenthesised group; name utl with only a SHA abc gives
        // utl:0.162.6 (abc).
        if (includeBuildTime && buildTime != null) {
            s += " (" + ServerTimestamp.format(buildTime)
            prefixDone = true
        }
        if (includeBuildGitSha && !buildGitSha.isNullOrBlank()) {
            s += (if (prefixDone) ", " else " (") + buildGitSha
            prefixDone = true
        }
        if (prefixDone) {
            s += ")"
        }
        return s
    }

    /**
     * Orders by major, minor, then the parsed patch number, so suffix and build are ignored.
     */
    override fun compareTo(other: Version): Int {

        val major = (major - other.major).sign
        if (major != 0) return major

        val minor = (minor - other.minor).sign
        if (minor != 0) return minor

        val patch = (patchNumber - other.patchNumber).sign
        if (patch != 0) return patch

        return 0
    }

    /**
     * Parsed once on first access; text with no number, such as rc, yields 0. These lazies are not
     * synchronized.
     */
    private val patchNumberLazy = lazy(LazyThreadSafetyMode.NONE) { patch.parseIntOrZero }
    val patchNumber: Int get() = patchNumberLazy.value

    /**
     * Omits the patch part when it is blank, giving 1.2 rather than 1.2. ; this is the string
     * toString returns.
     */
    private val displayLazy = lazy(LazyThreadSafetyMode.NONE) {
        if (patch.isNotBlank()) {
            "$major.$minor.$patch"
        } else {
            "$major.$minor"
        }
    }
    val display: String get() = displayLazy.value

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean =
            other is Version
                    && (other === this
                    || major == other.major && minor == other.minor && patch == other.patch)

    override fun hashCode(): Int = Objects.hash(major, minor, patch)

    override fun toString(): String = display

    /**
     * Write order must match the read order in createFromParcel; a null patch read back becomes an
     * empty string.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(major)
        parcel.writeInt(minor)
        parcel.writeString(patch)
        parcel.writeInt(build)
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Parcelable unmarshalling
     * looks up.
     */
    companion object CREATOR: Parcelable.Creator<Version> {
        override fun createFromParcel(parcel: Parcel) = Version(parcel.readInt(), parcel.readInt(), parcel.readString()
                ?: "", parcel.readInt())

        override fun newArray(size: Int) = arrayOfNulls<Version>(size)
    }
}
