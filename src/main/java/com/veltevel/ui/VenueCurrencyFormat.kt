/*
 * Formats, parses and converts money in the currency stored in the till config, checked against a
 * fixed supported set with GBP as the fallback. Every context-taking call looks the code up again
 * through currencyCode, so a change to the stored currency shows up on the next call. Display
 * formatting uses the locale's currency format with the currency overridden, button labels and
 * parsing work with the currency symbol, and the minor-unit helpers use the currency's default
 * fraction digits.
 */
package com.veltevel.ui

import android.content.Context
import com.veltevel.data.prefs.TillConfigStore
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.pow

/**
 * Formats money using the till currency from [TillConfigStore.venueCurrency] (e.g. "NOK", "GBP", "USD").
 * Falls back to GBP (£) when missing or unsupported.
 */
object VenueCurrencyFormat {

    const val DEFAULT_CURRENCY = "GBP"

    /**
     * Any code outside this set resolves to GBP, even if java.util.Currency recognises it.
     */
    private val SUPPORTED = setOf(
        "GBP", "NOK", "EUR", "USD", "SEK", "DKK", "PLN", "CHF", "CAD", "AUD", "JPY"
    )

    /** Normalised ISO 4217 code, or [DEFAULT_CURRENCY]. */
    fun resolveCurrencyCode(code: String?): String {
        // Locale.ROOT keeps upper-casing independent of the device language. For example, " nok "
        // becomes "NOK", while "" or "XYZ" becomes GBP.
        val normalised = code?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
        return if (normalised != null && normalised in SUPPORTED) normalised else DEFAULT_CURRENCY
    }

    fun currencyCode(context: Context): String =
        resolveCurrencyCode(TillConfigStore(context).venueCurrency)

    fun format(context: Context, amount: Double, locale: Locale = Locale.getDefault()): String {
        val code = currencyCode(context)
        return try {
            val nf = NumberFormat.getCurrencyInstance(locale)
            nf.currency = Currency.getInstance(code)
            nf.format(amount)
        } catch (_: Exception) {
            "$code ${String.format(locale, "%.2f", amount)}"
        }
    }

    /** Compact label for quick-pay buttons — whole currencies drop decimals (e.g. "kr20", "£5", "$10"). */
    fun formatButtonAmount(context: Context, amount: Double, locale: Locale = Locale.getDefault()): String {
        // Only whole amounts get the short label; 4.5 goes through full formatting, while 5.0 in
        // GBP in a UK locale gives "£5".
        if (amount % 1.0 != 0.0) return format(context, amount, locale)
        val code = currencyCode(context)
        val symbol = try {
            Currency.getInstance(code).getSymbol(locale)
        } catch (_: Exception) {
            code
        }
        return "$symbol${amount.toInt()}"
    }

    fun parseAmount(context: Context, raw: String, locale: Locale = Locale.getDefault()): Double {
        val code = currencyCode(context)
        val symbol = try {
            Currency.getInstance(code).getSymbol(locale)
        } catch (_: Exception) {
            ""
        }
        // Strips the current symbol, a fixed list of other symbols, spaces and every comma, so
        // "£1,250.00" gives 1250.0 and a comma is never read as a decimal mark.
        val cleaned = raw.trim()
            .let { if (symbol.isNotBlank()) it.replace(symbol, "") else it }
            .replace("Â£", "")
            .replace("£", "")
            .replace("$", "")
            .replace("€", "")
            .replace("¥", "")
            .replace("zł", "", ignoreCase = true)
            .replace("kr", "", ignoreCase = true)
            .replace("CHF", "", ignoreCase = true)
            .replace(" ", "")
            .replace(",", "")
            .trim()
        // Input that cannot be parsed yields 0.0 rather than an exception.
        return cleaned.toDoubleOrNull() ?: 0.0
    }

    /** Minor units per major (100 for most currencies, 1 for JPY). */
    fun minorUnitFactor(currencyCode: String): Int {
        val digits = fractionDigits(currencyCode)
        // For example, 2 digits give 100, and JPY's 0 digits give 1.
        return if (digits <= 0) 1 else 10.0.pow(digits).toInt()
    }

    fun fractionDigits(currencyCode: String): Int {
        return try {
            // Currency reports -1 for codes with no fixed fraction digits, which is clamped to 0;
            // an unknown code falls back to 2.
            Currency.getInstance(currencyCode).defaultFractionDigits.coerceAtLeast(0)
        } catch (_: Exception) {
            2
        }
    }

    fun toMinorUnits(context: Context, amountMajor: Double): Long {
        val code = currencyCode(context)
        // Math.rint rounds to the nearest whole value, with ties going to the even one; in JPY,
        // 12.5 gives 12.
        return Math.rint(amountMajor * minorUnitFactor(code)).toLong()
    }
}
