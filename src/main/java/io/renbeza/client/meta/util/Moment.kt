package io.renbeza.client.meta.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Objects
import java.util.concurrent.TimeUnit
import kotlin.math.sign

/**
 * An instance that may or may not have a physical point in time.
 *
 * @param T the value type attached to this instance
 */
abstract class Moment<T> : Comparable<Moment<*>> {

    /**
     * The epoch in milliseconds, or null if not occurred/physical.
     */
    abstract val epochMillis: Long?

    /**
     * The attached value, if any.
     */
    abstract val value: T?
    val valueOrNull: T? get() = value

    /**
     * Unoccurred moments sort first. A null epoch here returns -1 before the other side is
     * checked, so two unoccurred moments each compare below the other and never return 0.
     */
    override fun compareTo(other: Moment<*>): Int {
        val a = epochMillis
        val b = other.epochMillis
        return when {
            a == null -> -1
            b == null -> 1
            else -> (a - b).sign
        }
    }

    /**
     * The epoch in the specified unit, or null if [epochMillis] is null (not occurred).
     */
    fun getEpochIn(unit: TimeUnit): Long? = epochMillis?.let { unit.convert(it, TimeUnit.MILLISECONDS) }


    /**
     * Formats the epoch time using the specified format; Returns "??" if formatting fails, or "not occurred".
     */
    fun formatWith(format: SimpleDateFormat): String {
        // A null epoch yields "not occurred" without calling the formatter; any formatting
        // exception becomes "??".
        return epochMillis?.let {
            try { format.format(Date(it)) }
            catch (e: Exception) { "??" }
        } ?: "not occurred"
    }


    /**
     * Returns true if this timestamp [hasOccurred] and the value is equal to the specified [other].
     */
    infix fun matchesValue(other: T): Boolean {
        // An unoccurred moment never matches, even when its value equals other.
        return hasOccurred() && value == other
    }


    /**
     * Returns null if any [Moment] has not occurred. Otherwise returns the time difference in millisecond.
     */
    infix fun differenceFrom(other: Moment<*>): Long? {
        // Positive when this moment is later, for example 5000 minus 2000 gives 3000; null if
        // either has not occurred.
        val now = epochMillis
        val then = other.epochMillis
        return if (now != null && then != null) now - then else null
    }


    /**
     * Returns the time since this occurred in the given unit, or null if not occurred.
     */
    @JvmOverloads
    fun timeSinceOccurred(unit: TimeUnit = TimeUnit.MILLISECONDS): Long? =
        epochMillis?.let { unit.convert(System.currentTimeMillis() - it, TimeUnit.MILLISECONDS) }


    /**
     * Returns true if this instance has occurred; see also [isNotOccurred].
     */
    fun isOccurred(): Boolean = hasOccurred()

    fun isNotOccurred(): Boolean = !hasOccurred()

    /**
     * Returns true if this instance occurred, or more specifically, the [epochMillis] is not null.
     */
    fun hasOccurred(): Boolean {
        return epochMillis != null
    }


    override fun equals(other: Any?): Boolean {
        return when {
            other === this -> true
            other !is Moment<*> -> false
            // Two unoccurred moments are equal only as the same instance, because compareTo never
            // returns 0 for a null epoch.
            compareTo(other) != 0 -> false
            value != other.value -> false
            else -> true
        }
    }


    /**
     * Equal moments share both epoch and value, so this hash stays consistent with equals.
     */
    override fun hashCode() = Objects.hash(epochMillis, value)


    /**
     * Returns either the epoch in milliseconds, or '`not occurred`'.
     */
    override fun toString(): String {
        val ms = epochMillis
        return if (ms != null) ms.toString() else "not occurred"
    }


    /**
     * Factory methods for constructing instances of [Moment].
     */
    companion object Factory {

        /**
         * The shared empty [Moment].
         */
        private val EMPTY: TimestampedValue<Any?> = TimestampedValue<Any?>(null, null)

        /**
         * Constructs a [Moment] from the specified value, which may be null to index as
         * not occurred/pending.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> of(value: T? = null): Moment<T> =
            if (value != null) TimestampedValue(null, value) else EMPTY as Moment<T>

        /**
         * Constructs a [Moment] with the time of the specified [pointInTime].
         */
        fun <T> withTimeOf(value: T, pointInTime: Moment<*>): Moment<T> =
            TimestampedValue(pointInTime.epochMillis, value)

        /**
         * Constructs the [Moment] instance from the current system millisecond time.
         */
        fun now(): Moment<*> = ofNow<Any?>(null)

        /**
         * Constructs a new [Sampler].
         */
        fun <T> builder(): Sampler<T> = Sampler()

        /**
         * Constructs the [Moment] instance from the current system millisecond time, which includes
         * the specified [value].
         */
        fun <T> ofNow(value: T): Moment<T> = TimestampedValue(System.currentTimeMillis(), value)

    }

}
