/*
 * Builds, parses and normalises Version values. Patch suffixes are joined with a dash. Numeric
 * parts are parsed leniently by trying decimal, then hexadecimal, each time also on the text
 * before the first dash.
 */
package io.renbeza.client.meta.util

const val DOT: String = "."
const val DASH: String = "-"

fun newVersion(
        major: Int,
        minor: Int,
        patch: String = "",
        patchSuffix: String? = null,
        build: Int = 0): Version {

    // A blank suffix leaves patch alone; patch 6 with suffix beta gives 6-beta.
    val joined = when {
        patchSuffix.isNullOrBlank() -> patch
        else -> "$patch$DASH$patchSuffix"
    }

    return Version(major, minor, joined, build)
}

fun versionOf(
        major: Int,
        minor: Int,
        patch: Int,
        patchSuffix: String? = null,
        build: Int = 0): Version {

    return newVersion(major, minor, patch.toString(), patchSuffix, build)
}

fun parseVersion(
        version: String,
        delimiter: String = DOT): Version? {

    // Only major and minor must parse, else the result is null; a missing patch becomes 0 and a
    // missing or bad build becomes 0.
    val (majorString, minorString, patchStringRaw, buildString) = splitPadded(version, 4, delimiter)

    val major = majorString?.parseIntOrNull()
    val minor = minorString?.parseIntOrNull()
    val patch = patchStringRaw ?: "0"
    val build = buildString.parseIntOrZero

    return if (major != null && minor != null) Version(major, minor, patch, build) else null
}

/**
 * Tries the whole string, then the part before the first dash, so 12-beta gives 12; anything else
 * yields null.
 */
fun String?.parseIntRadix(radix: Int): Int? =

        if (this != null) {
            try {
                toInt(radix)
            } catch (e: Exception) {
                try {
                    split(DASH)[0].toInt(radix)
                } catch (e: Exception) {
                    null
                }
            }
        } else {
            null
        }

/**
 * Hex is the fallback, so ff gives 255 and 1f gives 31.
 */
fun String?.parseIntOrNull(): Int? =
        parseIntRadix(10) ?: parseIntRadix(16)

val String?.parseIntOrZero: Int get() =
    parseIntOrNull() ?: 0

/**
 * Strips -snapshot, then appends a suffix built from the build type's lowercased first letter
 * unless it is release, i for internal and s for snapshot. Patch 3-SNAPSHOT with build type debug
 * and internal set gives 3-dis; a blank patch becomes 0.
 */
fun normalizePatch(patch: String?, buildType: String?, internal: Boolean? = false, snapshot: Boolean = patch?.contains("snapshot", ignoreCase = true) == true): String {
    val suffix = StringBuilder().also {
        if (buildType != null && !buildType.equals("release", ignoreCase = true)) {
            it.append(buildType[0].toString().lowercase())
        }
        if (internal == true) {
            it.append("i")
        }
        if (snapshot) {
            it.append("s")
        }
    }

    val patchInitial = if (patch.isNullOrBlank()) "0" else patch

    val patchInitialSnapshot = if (snapshot) {
        patchInitial.replace(Regex("-snapshot", RegexOption.IGNORE_CASE), "")
    } else {
        patchInitial
    }

    val patchInitialSnapshotSuffixed = if (suffix.isNotBlank()) {
        "$patchInitialSnapshot-$suffix"
    } else {
        patchInitialSnapshot
    }

    return patchInitialSnapshotSuffixed
}

fun String.formatParsed(
        name: String?,
        majorDigits: Int? = null,
        minorDigits: Int? = null,
        patchDigits: Int? = null,
        includePatchSuffix: Boolean = true,
        buildTime: Long? = null,
        includeBuildTime: Boolean = buildTime != null,
        buildGitSha: String? = null,
        includeBuildGitSha: Boolean = buildGitSha != null): String? {

    // Returns null when the string does not parse as a version.
    return parseVersion(this)?.formatNamed(name, majorDigits, minorDigits, patchDigits, includePatchSuffix,
            buildTime, includeBuildTime, buildGitSha, includeBuildGitSha)
}
