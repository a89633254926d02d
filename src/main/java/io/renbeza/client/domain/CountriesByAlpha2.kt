/*
 * Maps each Country's alpha2 code to that Country; if two constants share a code, the later one
 * wins.
 */
package io.renbeza.client.domain

internal object CountriesByAlpha2 : () -> Map<String, Country> {

    override fun invoke(): Map<String, Country> {

        val countries = Country.values()

        return countries.associateBy(
            Country::alpha2,
            { it }
        )

    }

}
