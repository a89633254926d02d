/*
 * Performs arithmetic, comparison, hashing and formatting for Amount values, each held as a signed
 * minor-unit Long plus a currency. The scaling operations turn the major value into a BigDecimal
 * and compute with it. They then hand the result to fromMajor, which rounds to the currency's
 * fraction digits and rebuilds the minor count. Add, subtract and compare first pass through
 * validateCurrency, so mixing currencies fails. Each failure raised here carries code 320, with a
 * detailed code for the operation.
 */
package io.renbeza.client.meta.terminal

import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Country
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.format2.Localiser
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency
import java.util.Locale
import java.util.Objects
import kotlin.math.sign

internal object AmountMath {

    /**
     * Returns amount unchanged when other is null or has the same currency; otherwise fails with
     * detailed code 1020.
     */
    fun validateCurrency(amount: Amount, other: Amount?): Amount =
        if (other == null || amount.currency == other.currency) {
            amount
        } else {
            throw FailureImpl(code = 320, detailedCode = 1020, message = "invalid amount: $other != $amount").asFailureException()
        }

    fun percentOf(amount: Amount, percentage: Double, roundingMode: RoundingMode): Amount {
        // NaN passes this check but then fails to parse as a BigDecimal, so it is reported with
        // the same detailed code 1025.
        if (percentage < 0.0) throw FailureImpl(code = 320, detailedCode = 1025, message = "$percentage < 0").asFailureException()
        return try {
            // Moving the point two places divides by 100, and the Double goes through toString so
            // 0.1 becomes exactly 0.1 rather than its binary expansion. Example: a major value of
            // 12.50 at 10.0 percent gives 1.25000, which fromMajor turns into 125 minor units.
            fromMajor(amount.major.movePointLeft(2).multiply(BigDecimal(percentage.toString())), amount.currency, roundingMode)
        } catch (ex: Exception) {
            throw FailureImpl(code = 320, detailedCode = 1025, message = "cannot $amount / 100 * $percentage", error = ex).asFailureException()
        }
    }

    fun multiplyBy(amount: Amount, multiplier: Double, roundingMode: RoundingMode): Amount {
        return try {
            // NaN or infinite multipliers fail to parse as a BigDecimal and surface as detailed
            // code 1023.
            fromMajor(amount.major.multiply(BigDecimal(multiplier.toString())), amount.currency, roundingMode)
        } catch (ex: Exception) {
            throw FailureImpl(code = 320, detailedCode = 1023, message = "cannot $amount * $multiplier", error = ex).asFailureException()
        }
    }

    fun divideBy(amount: Amount, divisor: Double, roundingMode: RoundingMode): Amount {
        // Zero is rejected before dividing; other failures, such as RoundingMode.UNNECESSARY on an
        // inexact quotient, surface as 1022.
        if (divisor == 0.0) throw FailureImpl(code = 320, detailedCode = 1021, message = "divide by zero: $amount").asFailureException()
        return try {
            // The quotient is already rounded to the currency's fraction digits, so the setScale
            // in fromMajor leaves it unchanged.
            fromMajor(amount.major.divide(BigDecimal(divisor.toString()), amount.currency.defaultFractionDigits, roundingMode), amount.currency, roundingMode)
        } catch (ex: Exception) {
            throw FailureImpl(code = 320, detailedCode = 1022, message = "cannot $amount / $divisor", error = ex).asFailureException()
        }
    }

    fun fromMajor(major: BigDecimal, currency: Currency, roundingMode: RoundingMode): Amount {
        try {
            // The sign is read before rounding, the digits are built from the absolute value, and
            // the sign is reapplied at the end.
            val sign = major.signum() < 0
            val fractionDigits = currency.defaultFractionDigits
            // Rounds to the currency's fraction digits and splits the result into its integer part
            // and fractional remainder; for example, 1.25 gives 1 and 0.25.
            val minorParts: Array<BigDecimal> = major
                .setScale(fractionDigits, roundingMode)
                .abs()
                .divideAndRemainder(BigDecimal.ONE)
            val (wholeMinor: BigDecimal, fractionMinor: BigDecimal) = minorParts
            // Joins the integer digits with the fraction's digits after "0.": 1 and 0.25 give
            // "125". A zero fraction pads with fraction-digit zeros, so 1 and 0 give "100". A zero
            // integer keeps only the fraction digits, so "05" parses to 5.
            val wholeMinorAsString: String = when {
                wholeMinor.compareTo(BigDecimal.ZERO) == 0 -> when {
                    fractionMinor.compareTo(BigDecimal.ZERO) == 0 -> "0"
                    else -> fractionMinor.toString().substring(2)
                }
                fractionMinor.compareTo(BigDecimal.ZERO) == 0 -> "${wholeMinor.toBigInteger()}${"".padEnd(fractionDigits, '0')}"
                else -> "${wholeMinor.toBigInteger()}${fractionMinor.toString().substring(2)}"
            }
            // A digit string beyond the Long range throws here and is reported with detailed code
            // 1024.
            val minor = wholeMinorAsString.toLong()
            return Amount(if (sign) -1 * minor else minor, currency)
        } catch (ex: Exception) {
            throw FailureImpl(code = 320, detailedCode = 1024, message = "invalid amount: ($major, $currency) - ${ex.message}", error = ex).asFailureException()
        }
    }

    /**
     * Uses the same two fields as equalsAmount, so equal amounts hash alike.
     */
    fun hashOf(self: Amount): Int = Objects.hash(self.minor, self.currency)

    /**
     * Returns the same instance when neither field changes, so no new Amount is created.
     */
    fun withMinor(amount: Amount, minor: Long, currency: Currency): Amount {
        return if (amount.minor != minor || amount.currency != currency) {
            Amount(minor, currency)
        } else amount
    }

    fun subtractMinor(amount: Amount, minor: Long?): Amount {
        // A null or zero amount returns the same instance; otherwise the result is a copy with the
        // value subtracted.
        return if (minor == null || minor == 0L) amount else amount.copy(minor = amount.minor - minor)
    }

    fun formatAmount(amount: Amount, locale: Locale?, format: Int): String {
        // A null locale falls back to the Denmark country locale.
        return Localiser.localiserFor(locale ?: Country.Denmark.locale()).formatAmount(amount.minor, amount.currency, format)
    }

    fun equalsAmount(a1: Amount, other: Any?): Boolean {
        if (other !is Amount) return false
        if (a1 === other) return true
        return a1.minor == other.minor && a1.currency == other.currency
    }

    fun compareAmounts(amount: Amount, other: Amount): Int {
        // Fails on mixed currencies; otherwise returns -1, 0 or 1, the sign of the minor
        // difference.
        return (validateCurrency(amount, other).minor - other.minor).sign
    }

    fun addMinor(amount: Amount, minor: Long?): Amount {
        return if (minor == null || minor == 0L) amount else amount.copy(minor = minor + amount.minor)
    }

    fun toMajor(amount: Amount): BigDecimal {
        // 1250 minor units in a two-digit currency give 12.50.
        return BigDecimal.valueOf(amount.minor).movePointLeft(amount.currency.defaultFractionDigits)
    }

    fun subtract(amount: Amount, other: Amount?): Amount {
        // A null other passes the currency check, and null is then handed to minus.
        return validateCurrency(amount, other).minus(other?.minor)
    }

    fun add(amount: Amount, other: Amount?): Amount {
        return validateCurrency(amount, other).plus(other?.minor)
    }

}
