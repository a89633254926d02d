/*
 * Turns numbers, digit strings, three-letter codes, locales, Country and ICU currencies into
 * java.util.Currency. The `get` overloads give null on failure and the `of` overloads throw
 * IllegalArgumentException. The Any? overload dispatches by type to the numeric or alpha
 * overloads.
 */
package io.renbeza.client.domain

import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object Currencies {

    @JvmStatic
    fun defaultCurrency(): Currency? {

        return get(Locale.getDefault())

    }

    /**
     * Falls back to of(error), which resolves `error` as a code and throws if that fails too.
     */
    @JvmStatic
    fun defaultCurrency(error: Any?): Currency {

        return defaultCurrency() ?: of(error)

    }

    /**
     * Scans ICU's currencies linearly; only hits are cached, so a repeated miss rescans, and any
     * exception during the scan gives null.
     */
    @JvmStatic
    fun get(numeric: Int): Currency? {

        numericCache[numeric]?.let { return it }

        return try {

            for (available in android.icu.util.Currency.getAvailableCurrencies()) {

                val code = available.currencyCode

                if (available.numericCode != numeric) continue

                // Only a currency in use at the current date qualifies.
                if (!android.icu.util.Currency.isAvailable(code, today, today)) continue

                return Currency.getInstance(code).also {

                    numericCache[numeric] = it

                }

            }

            null

        } catch (cause: Throwable) {

            null

        }

    }

    @JvmStatic
    fun get(code: Any?, default: Currency): Currency? {

        return get(code, DefaultCurrency { default })

    }

    @JvmStatic
    operator fun get(code: Any?, default: DefaultCurrency? = null): Currency? {

        // The default is invoked only if no branch matched or the matched branch produced null.
        return when {

            code is Currency -> code

            // Text passing digitsOnly() is parsed as an Int, so "840" is tried as get(840); a
            // parse failure gives null.
            code is CharSequence && code.digitsOnly() -> try { get(code.toString().toInt()) } catch (ignored: Throwable) { null }

            code is CharSequence -> get(code.toString())

            // toInt truncates, so 978.5 is looked up as 978.
            code is Number -> get(code.toInt())

            code is Locale -> try { Currency.getInstance(code) } catch (ignored: Throwable) { null }

            code is Country -> get(code.locale())

            code is android.icu.util.Currency -> try { get(code.currencyCode) } catch (ignored: Throwable) { null }

            else -> null

        } ?: default?.invoke()

    }

    /**
     * Only three-character strings are tried, upper-cased in Locale.US so lower-case input
     * matches; unknown codes give null.
     */
    @JvmStatic
    fun get(alpha: String): Currency? {

        if (alpha.length == 3) try { return Currency.getInstance(alpha.uppercase(Locale.US)) } catch (ignored: IllegalArgumentException) {}

        return null

    }

    @JvmStatic
    fun of(numeric: Int): Currency {

        return get(numeric) ?: throw IllegalArgumentException("!$numeric")

    }

    @JvmStatic
    fun of(code: Any?): Currency {

        // The fallback throws, so a failed lookup raises IllegalArgumentException naming the code.
        return of(code, DefaultCurrency { throw IllegalArgumentException("!$code") })

    }

    @JvmStatic
    fun of(code: Any?, default: DefaultCurrency): Currency {

        return get(code, default) ?: throw IllegalArgumentException("!$code")

    }

    @JvmStatic
    fun of(code: Any?, default: Currency): Currency {

        return of(code, DefaultCurrency { default })

    }

    @JvmStatic
    fun of(alpha: String): Currency {

        return get(alpha) ?: throw IllegalArgumentException("!$alpha")

    }

    /**
     * Taken once when the object initializes, so the in-use check uses that moment on every later
     * call.
     */
    private val today = Date()

    // Currencies already resolved by their ISO 4217 numeric code.
    private val numericCache = ConcurrentHashMap<Int, Currency>()

}
