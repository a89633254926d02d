package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Output
import io.renbeza.client.OutputType

/**
 *  Policy for an AID at a specific acquirer.
 */
interface AcquirerAid : Output, Comparable<AcquirerAid> {

    /** The acquirer terminal of this AID policy. */
    val acquirerTerminal: AcquirerTerminal?

    /** The specific AID for this policy. */
    val aid: Aid

    /** The priority of this AID. */
    val priority: Int

    val compatibility: ClientCompatibility

    /**
     * Immutable unless an implementation overrides this.
     */
    override fun immutable(): Boolean = true

    /** This policy extended to the given AID. */
    fun extended(aid: String?): AcquirerAid?
    /**
     * A null Aid is passed on as a null string.
     */
    fun extended(aid: Aid?): AcquirerAid? = extended(aid?.aid)

    /**
     * Ordering is left to implementations.
     */
    override fun compareTo(other: AcquirerAid): Int

    override fun equals(other: Any?): Boolean
    override fun hashCode(): Int
    override fun toString(): String
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T

}
