/*
 * Singleton meaning tipping is off: named OFF, equal only to itself.
 */
package io.renbeza.client.domain

object TippingOff : Tipping(null, null) {

    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = name.hashCode()

}
