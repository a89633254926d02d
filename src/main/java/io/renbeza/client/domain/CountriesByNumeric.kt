/*
 * Maps each Country's numeric code to that Country; if two constants share a code, the later one
 * wins.
 */
package io.renbeza.client.domain

internal object CountriesByNumeric : () -> Map<Int, Country> {

    override fun invoke(): Map<Int, Country> {

        val countries = Country.values()

        return countries.associateBy(
            Country::numeric,
            { it }
        )

    }

}
