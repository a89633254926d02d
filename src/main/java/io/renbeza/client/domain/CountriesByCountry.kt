/*
 * Groups Country constants under their non-null `country` parent, in enum order, as a fresh
 * mutable map on each call.
 */
package io.renbeza.client.domain

internal object CountriesByCountry : (() -> HashMap<Country, MutableList<Country>>) {

    override fun invoke(): HashMap<Country, MutableList<Country>> {

        return hashMapOf<Country, MutableList<Country>>().also { result ->

            for (country in Country.values()) {

                // Constants without a parent are skipped; they show up only as keys that some
                // child names.
                val parent = country.country ?: continue

                // A new parent's list is seeded with the parent itself, so each list starts with
                // its parent.
                result.getOrPut(parent) { mutableListOf(parent) }.add(country)

            }

        }

    }

}
