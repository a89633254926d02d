/*
 * Gives a common base to builders that collect named fields and turn them into one value of type
 * T, such as the JSON, CSV and bundle builders that CallbackStatistics fills. Subclasses supply
 * appendValue, buildValue and newBuilder, and callers chain append calls and then call build
 * exactly once. A state counter tracks progress from empty, to having at least one accepted field,
 * to built. When the output type is a LocalisedOutputType, the format helpers use its locale;
 * otherwise they return null.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.delegate
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Country
import io.renbeza.client.meta.terminal.AmountMath
import java.text.DateFormat
import java.util.Currency
import java.util.Date
import java.util.TimeZone
import kotlin.LazyThreadSafetyMode.NONE

abstract class OutputBuilder<T>(expected: OutputType<out T?>, type: OutputType<out T?> = expected) {

    /**
     * 0 means no field accepted yet, 1 means appendValue returned true at least once, and 2 means
     * build() ran.
     */
    protected var state = 0
        private set
    @Suppress("UNCHECKED_CAST")
    protected val outputType = type as OutputType<T>
    /**
     * Stays null for types that are not localised, which makes formatDate return null too.
     */
    private val dateFormat by lazy(NONE) { localisedType?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, it.locale) } }

    init {
        // The type, after delegate(), must equal expected, so a wrapping type is accepted only
        // when it wraps the expected output type.
        if (expected != type.delegate())
            throw IllegalStateException("$expected != $type").withAppSwitchTraceOf(ClientRegistry.currentClient)
    }

    protected val state2 get() = state

    fun getOutputType2() = outputType

    protected abstract fun appendValue(name: String, value: Any?, ifNull: Boolean, alternate: Boolean): Boolean

    protected abstract fun buildValue(): T

    protected fun ensureNotBuilt() {
        if (state == 2) throw IllegalStateException("already built").withAppSwitchTraceOf(ClientRegistry.currentClient)
    }

    protected val dateFormat2 get() = dateFormat

    @Suppress("UNCHECKED_CAST")
    protected val localisedType get() = outputType as? LocalisedOutputType<T>

    /**
     * Returns a fresh builder from newBuilder(), filled by the output itself, and leaves this
     * builder's own state untouched.
     */
    internal fun builder(output: CallbackOutput, alternate: Boolean = false, index: Int? = null): OutputBuilder<T> =
            newBuilder().apply { output.buildOutput(this, alternate, index) }

    internal abstract fun newBuilder(): OutputBuilder<T>

    fun append(
            name: String,
            value: Any?,
            ifNull: Boolean = true,
            alternate: Boolean = false
    ): OutputBuilder<T> {
        ensureNotBuilt()
        val b = appendValue(name, value, ifNull, alternate)
        // State only moves forward: a later append that returns false never resets it from 1 to 0.
        if (state == 0 && b) {
            state = 1
        }
        return this
    }

    fun <V> append(
            name: String,
            value: V,
            ifNull: Boolean = true,
            alternate: Boolean = false,
            condition: (V) -> Boolean
    ): OutputBuilder<T> {
        // When the condition is false the field is skipped and the state is left as it was. For
        // example, CallbackStatistics writes "main" only when its thread set contains
        // MainHandler.mainId.
        if (condition(value))
            append(name, value, ifNull, alternate)
        return this
    }

    /** Same as the conditional [append]. */
    fun <V> appendIf(
            name: String,
            value: V,
            ifNull: Boolean = true,
            alternate: Boolean = false,
            condition: (V) -> Boolean
    ): OutputBuilder<T> = append(name, value, ifNull, alternate, condition)

    fun build(): T {
        ensureNotBuilt()
        // State is set before buildValue runs, so a second build, or an append after build, throws
        // even if buildValue itself failed.
        state = 2
        return buildValue()
    }

    /** Formats the amount according to the locale. */
    fun formatAmount(amount: Amount): String? = localisedType?.let { AmountMath.formatAmount(amount, it.component1(), it.component2()) }

    /** Formats the country according to the locale. */
    fun formatCountry(country: Country): String? = localisedType?.let { country.forDisplayCountry(it.component1()) }

    /** Formats the currency according to the locale. */
    fun formatCurrency(currency: Currency): String? = localisedType?.let { currency.getDisplayName(it.component1()) }

    /** Formats the date/time according to the locale type. */
    fun formatDate(date: Date): String? = dateFormat?.let { synchronized(it) { it.format(date) } }

    /** Formats the time zone according to the locale. */
    fun formatTimeZone(timeZone: TimeZone): String? = localisedType?.let { timeZone.getDisplayName(it.component1()) }
}
