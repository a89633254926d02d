package io.renbeza.client.domain

import io.renbeza.client.meta.terminal.SchemeHelper

/**
 * A card scheme by its Renbeza [id] and [name]. Schemes are equal when their ids are.
 */
class Scheme private constructor(val id: Int, val name: String?) {

    override fun hashCode() = SchemeHelper.hashScheme(this)

    override fun equals(other: Any?) = SchemeHelper.equalsScheme(this, other)

    override fun toString() = name ?: id.toString()

    companion object {

        /** Asks for a transaction without any card scheme. */
        @JvmField
        val NO_SCHEME = Scheme(0, null)

        @JvmStatic
        fun of(id: Int, name: String?): Scheme = if (id == NO_SCHEME.id) NO_SCHEME else Scheme(id, name)
    }
}
