/*
 * Each call builds a new set of the four supported codes.
 */
package io.renbeza.client.meta.marshalling

val SupportedCodes = { setOf<Int>(1100, 1410, 1600, 1510) }
