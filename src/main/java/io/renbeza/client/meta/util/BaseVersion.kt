/*
 * Describes a named component's version, build time and optional git SHA. Subclasses supply
 * version() and buildTime(). Ordering delegates to that Version. Formatting passes the single
 * verbose flag as the patch-suffix, build-time and SHA switches of formatNamed. The non-verbose
 * string is computed once on first use and then reused by toString.
 */
package io.renbeza.client.meta.util

import java.util.concurrent.TimeUnit
import kotlin.math.sign

abstract class BaseVersion(override val name: String): Named, Comparable<Version> {

    open var gitSha: String? = null

    abstract fun buildTime(): Long

    /**
     * Returns the sign of buildTime() minus the given time converted to milliseconds; a build at
     * 5000 ms checked against 4 seconds gives 1.
     */
    fun compareBuildTime(time: Long, unit: TimeUnit = TimeUnit.MILLISECONDS): Int {
        return (buildTime() - TimeUnit.MILLISECONDS.convert(time, unit)).sign
    }

    abstract fun version(): Version

    override fun compareTo(other: Version): Int = version().compareTo(other)

    open fun formatVersion(majorDigits: Int? = null, minorDigits: Int? = null, patchDigits: Int? = null, verbose: Boolean = false): String {
        return version().formatNamed(name, majorDigits, minorDigits, patchDigits, verbose,
                buildTime(), verbose, gitSha, verbose)
    }

    private val formattedLazy = lazy(LazyThreadSafetyMode.NONE) { formatVersion() }

    fun formatted(): String = formattedLazy.value

    override fun toString(): String = formatted()
}
