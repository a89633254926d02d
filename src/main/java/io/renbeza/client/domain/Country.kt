package io.renbeza.client.domain

import java.util.Currency
import java.util.Locale

/**
 * A country by its ISO 3166 codes, with the language of its default locale. A territory names the
 * country it belongs to in [country].
 */
enum class Country(val alpha2: String, val alpha3: String, val numeric: Int, val language: String, val country: Country? = null) {

    Austria("AT", "AUT", 40, "de"),
    Belgium("BE", "BEL", 56, "nl"),
    Bulgaria("BG", "BGR", 100, "bg"),
    Croatia("HR", "HRV", 191, "hr"),
    Cyprus("CY", "CYP", 196, "el"),
    Czechia("CZ", "CZE", 203, "cs"),
    Denmark("DK", "DNK", 208, "da"),
    FaroeIslands("FO", "FRO", 234, "fo", Denmark),
    Greenland("GL", "GRL", 304, "kl", Denmark),
    Estonia("EE", "EST", 233, "et"),
    Finland("FI", "FIN", 246, "fi"),
    AlandIslands("AX", "ALA", 248, "sv", Finland),
    France("FR", "FRA", 250, "fr"),
    Germany("DE", "DEU", 276, "de"),
    Greece("GR", "GRC", 300, "el"),
    Hungary("HU", "HUN", 348, "hu"),
    Iceland("IS", "ISL", 352, "is"),
    Ireland("IE", "IRL", 372, "en"),
    Italy("IT", "ITA", 380, "it"),
    Latvia("LV", "LVA", 428, "lv"),
    Lithuania("LT", "LTU", 440, "lt"),
    Luxembourg("LU", "LUX", 442, "fr"),
    Malta("MT", "MLT", 470, "mt"),
    Netherlands("NL", "NLD", 528, "nl"),
    Norway("NO", "NOR", 578, "nb"),
    Poland("PL", "POL", 616, "pl"),
    Portugal("PT", "PRT", 620, "pt"),
    Romania("RO", "ROU", 642, "ro"),
    Slovakia("SK", "SVK", 703, "sk"),
    Slovenia("SI", "SVN", 705, "sl"),
    Spain("ES", "ESP", 724, "es"),
    Sweden("SE", "SWE", 752, "sv"),
    Switzerland("CH", "CHE", 756, "de"),
    UnitedKingdom("GB", "GBR", 826, "en"),
    UnitedStates("US", "USA", 840, "en"),
    ;

    /** The locale of the country's language. */
    fun locale(): Locale = Locale(language, alpha2)

    /** The locale of [language] in this country. */
    fun locale(language: String): Locale = Locale(language, alpha2)

    /** The currency of the country. */
    fun currency(): Currency = Currencies.of(locale())

    /** The country's name as shown in [locale]. */
    fun forDisplayCountry(locale: Locale): String = locale().getDisplayCountry(locale)

    /** Looks countries up by alpha-2, alpha-3 or numeric code, or by a locale's country. */
    companion object Countries {

        private val byAlpha2 by lazy { CountriesByAlpha2() }
        private val byAlpha3 by lazy { CountriesByAlpha3() }
        private val byNumeric by lazy { CountriesByNumeric() }

        /**
         * By alpha-2, alpha-3 or numeric code (as number or text, case ignored), by a locale's
         * country or by the country itself.
         */
        @JvmStatic
        operator fun get(code: Any?): Country? = when (code) {
            null -> null
            is Country -> code
            is Locale -> get(code.country)
            is Number -> byNumeric[code.toInt()]
            else -> code.toString().trim().uppercase(Locale.US).let { c -> byAlpha2[c] ?: byAlpha3[c] ?: c.toIntOrNull()?.let { byNumeric[it] } }
        }
    }
}
