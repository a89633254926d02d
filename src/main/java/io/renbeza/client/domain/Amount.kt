/*
 * Represents money as a count of minor units in a currency. Arithmetic, comparison, equality,
 * hashing and formatting are all delegated to AmountMath. The major value is computed once at
 * construction, and minor and currency are read-only, so operators and scaling helpers return
 * Amounts from AmountMath instead.
 */
package io.renbeza.client.domain

import io.renbeza.client.meta.terminal.AmountMath
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency
import java.util.Locale

class Amount(val minor: Long, val currency: Currency): Comparable<Amount> {

    /**
     * Trims the currency code before lookup, so surrounding whitespace is tolerated.
     */
    constructor(minor: Long, currencyCode: String): this(minor, Currencies.of(currencyCode.trim()))

    constructor(minor: Long, locale: Locale): this(minor, Currencies.of(locale))

    /**
     * Evaluated once during construction and stored, not recomputed on access.
     */
    val major: BigDecimal = AmountMath.toMajor(this)

    fun copy(): Amount = AmountMath.withMinor(this, minor, currency)

    fun copy(minor: Long): Amount = AmountMath.withMinor(this, minor, currency)

    fun copy(minor: Long, currency: Currency): Amount = AmountMath.withMinor(this, minor, currency)

    override fun compareTo(other: Amount): Int = AmountMath.compareAmounts(this, other)

    override fun equals(other: Any?): Boolean = AmountMath.equalsAmount(this, other)

    /**
     * The short forms show the ISO currency code.
     */
    fun forDisplay(displayCountry: Country) = forDisplay(displayCountry, DISPLAY_CURRENCY_ISO_CODE)
    fun forDisplay(locale: Locale) = forDisplay(locale, DISPLAY_CURRENCY_ISO_CODE)

    fun forDisplay(displayCountry: Country, displayCurrency: Int): String {
        return forDisplay(displayCountry.locale(), displayCurrency)
    }

    /** Formats the major value of this amount according to the specified currency display setting. */
    fun forDisplay(displayLocale: Locale, displayCurrency: Int): String {
        return AmountMath.formatAmount(this, displayLocale, displayCurrency)
    }

    fun getValue(): Long = minor

    fun getFractionDigits(): Int = currency.defaultFractionDigits

    override fun hashCode(): Int = AmountMath.hashOf(this)

    /**
     * A null other returns this same instance; plus(Amount?) follows the same rule.
     */
    operator fun minus(other: Amount?): Amount = if (other == null) this else AmountMath.subtract(this, other)

    operator fun minus(minor: Long?): Amount {
        return AmountMath.subtractMinor(this, minor)
    }

    /**
     * Zero returns this instance; otherwise a new Amount is made, for example 250 becomes -250 in
     * the same currency.
     */
    fun negated(): Amount = if (minor == 0L) this else Amount(-minor, currency)

    fun percent(percentage: Double, roundingMode: RoundingMode = RoundingMode.HALF_UP): Amount {
        return AmountMath.percentOf(this, percentage, roundingMode)
    }

    operator fun plus(other: Amount?): Amount = if (other == null) this else AmountMath.add(this, other)

    operator fun plus(minor: Long?): Amount = AmountMath.addMinor(this, minor)

    /**
     * Java callers also get a variant without the rounding mode, which uses HALF_UP; the
     * multiplier is converted to double before AmountMath sees it.
     */
    @JvmOverloads
    fun times(multiplier: Number, roundingMode: RoundingMode = RoundingMode.HALF_UP): Amount {
        return AmountMath.multiplyBy(this, multiplier.toDouble(), roundingMode)
    }

    @JvmOverloads
    fun div(divisor: Number, roundingMode: RoundingMode = RoundingMode.HALF_UP): Amount {
        return AmountMath.divideBy(this, divisor.toDouble(), roundingMode)
    }

    override fun toString(): String = "$minor $currency"

    companion object {

        /** Displays nothing */
        const val DISPLAY_CURRENCY_NONE = 0

        /** Displays the ISO currency code */
        const val DISPLAY_CURRENCY_ISO_CODE = 1

        /** Displays the currency symbol */
        const val DISPLAY_CURRENCY_SYMBOL = 2

    }

}
