/*
 * Fallback Country supplier, usable as a Kotlin lambda or a Java functional interface.
 */
package io.renbeza.client.domain

fun interface DefaultCountry {

    operator fun invoke(): Country

}
