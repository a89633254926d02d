/*
 * Converts between ICU CurrencyAmount, doubles, BigDecimals, minor-unit Longs and Amount, and
 * edits an amount one digit at a time. Major values all go through amountOf(BigDecimal, …) to
 * AmountMath.fromMajor with the caller's rounding mode. The digit helpers rewrite the minor units
 * as a decimal string and then clamp the result with coerceAtMost or coerceAtLeast.
 */
@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

import android.icu.util.CurrencyAmount
import io.renbeza.client.meta.terminal.AmountMath
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency

// --- CurrencyAmount/Amount

@JvmOverloads
internal fun CurrencyAmount.toAmount(roundingMode: RoundingMode = RoundingMode.UNNECESSARY) =
    amountOf(toBigDecimal(), currency, roundingMode)

/**
 * Any Number that is not already a BigDecimal is converted through its Double value.
 */
internal fun CurrencyAmount.toBigDecimal() = number as? BigDecimal ?: number.toDouble().toBigDecimal()

/**
 * The ICU amount is built from the major value, not the minor units.
 */
internal fun Amount.toCurrencyAmount() =
    CurrencyAmount(major, currency.toIcuCurrency())

/**
 * The ICU currency is looked up by the ISO currency code.
 */
internal fun Currency.toIcuCurrency(): android.icu.util.Currency =
    android.icu.util.Currency.getInstance(currencyCode)

internal fun android.icu.util.Currency.toCurrency() = Currencies.of(this)


// --- double/Amount

internal fun amountOf(major: Double, currencyCode: Any, roundingMode: RoundingMode): Amount =
    amountOf(major.toBigDecimal(), currencyCode, roundingMode)

/**
 * Minor units are wrapped as they are, with no rounding.
 */
internal fun amountOf(minor: Long, currencyCode: Any): Amount =
    Amount(minor, Currencies.of(currencyCode))


// --- BigDecimal/Amount

internal fun amountOf(major: BigDecimal, currencyCode: Any, roundingMode: RoundingMode): Amount =
    AmountMath.fromMajor(major, Currencies.of(currencyCode), roundingMode)

// --- Amount destructuring

internal operator fun Amount.component1() = minor

internal operator fun Amount.component2(): Currency = currency

/**
 * Destructuring yields minor units, then currency, then major value.
 */
internal operator fun Amount.component3(): BigDecimal = major

// --- Amount input helpers

@JvmOverloads
internal fun Amount.appendDigit(digit: Char, maxValue: Long? = null): Amount =
    appendDigit(digit.digitToInt(), maxValue)

@JvmOverloads
internal fun Amount.appendDigit(digit: Int, maxValue: Long? = null) =
    (try {
        // digit % 10 keeps one decimal digit, so minor 123 with digit 4 or 14 becomes 1234.
        copy(minor = ("${minor}${digit % 10}").toLong())
    } catch (ex: NumberFormatException) {
        // A string past Long.MAX_VALUE throws NumberFormatException, so the amount is kept and
        // then clamped.
        this
    }).coerceAtMost(maxValue)

/**
 * Only positive minor units change; zero or below returns unchanged and unclamped.
 */
@JvmOverloads
internal fun Amount.deleteDigit(minValue: Long? = null) =
    if (minor > 0) {
        // 1234 becomes 123, and a single digit such as 7 becomes "" and then 0.
        copy(minor = minor.toString().let { numeric ->
            numeric.dropLast(1).let { if (it.isBlank()) "0" else it}
        }.toLong()).coerceAtLeast(minValue)
    } else this

/**
 * The bound goes through AmountMath.validateCurrency first; a null bound gives a null limit and no
 * clamping.
 */
internal fun Amount.coerceAtLeast(minValue: Amount?): Amount =
    AmountMath.validateCurrency(this, minValue).coerceAtLeast(minValue?.minor)

/**
 * minValue 500 with minor 300 sets minor to 500.
 */
internal fun Amount.coerceAtLeast(minValue: Long?): Amount =
    if (minValue != null && kotlin.math.abs(minValue) >= minor) copy(minor = minValue) else this

internal fun Amount.coerceAtMost(maxValue: Amount?): Amount =
    AmountMath.validateCurrency(this, maxValue).coerceAtMost(maxValue?.minor)

/**
 * maxValue 1000 with minor 12345 sets minor to 1000.
 */
internal fun Amount.coerceAtMost(maxValue: Long?): Amount =
    if (maxValue != null && kotlin.math.abs(maxValue) <= minor) copy(minor = maxValue) else this
