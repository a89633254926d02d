/*
 * Describes an application identifier by scheme, name and AID string, and declares relation,
 * containment and extension checks. The Aid-typed related and contains overloads unwrap to the
 * string form, passing null for a null argument.
 */
package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.OutputType

/**
 * Application Identifier (AID), as defined by ISO/IEC 7816-5.
 */
interface Aid : Output {

    val scheme: String

    val name: String

    val aid: String

    override fun immutable(): Boolean = true

    fun related(aid: Aid?): Boolean = related(aid?.aid)

    fun related(aid: String?): Boolean

    fun contains(aid: Aid?): Boolean = contains(aid?.aid)

    fun contains(aid: String?): Boolean

    fun extended(aid: String?): Aid?

    override fun equals(other: Any?): Boolean
    override fun hashCode(): Int
    override fun toString(): String
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T

}
