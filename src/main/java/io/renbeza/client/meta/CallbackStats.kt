/*
 * Groups the callback records of one named request with summary figures: count, min, max, average,
 * sum, warning count, limit and the ids of the threads seen.
 */
package io.renbeza.client.meta

import io.renbeza.client.Output
import io.renbeza.client.OutputType

interface CallbackStats: Iterable<CallbackStat>, Output {

    val name: String

    val requestId: String

    val count: Int

    val min: Long

    val max: Long

    val avg: Double

    val sum: Long

    val warn: Int

    val limit: Long

    val threads: Set<Long>

    /**
     * Returns the records held for a single callback id.
     */
    operator fun get(callbackId: Int): List<CallbackStat>

    override fun iterator(): Iterator<CallbackStat>

    override fun immutable(): Boolean

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T

    override fun toString(): String

}
