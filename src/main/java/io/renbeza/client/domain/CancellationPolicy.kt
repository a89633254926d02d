/*
 * Declares a cancellation policy built around a daily Deadline of hour and minute, with an
 * optional interval. Convenience overloads fill in the current system time and milliseconds as the
 * unit. Every remainingTime call ends in the three-argument form.
 */
package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility
import java.util.concurrent.TimeUnit

interface CancellationPolicy : Policy {

    val deadline: Deadline

    val interval: Long?

    val latest: ClientCompatibility

    /**
     * Uses the current wall-clock time in milliseconds as the reference point.
     */
    fun deadlineAt(): Long = deadlineAt(System.currentTimeMillis())

    fun deadlineAt(time: Long): Long

    fun remainingTime(transactionDate: Long): Long =
            remainingTime(transactionDate, System.currentTimeMillis())

    fun remainingTime(transactionDate: Long, time: Long): Long =
            remainingTime(transactionDate = transactionDate, time = time, unit = TimeUnit.MILLISECONDS)

    fun remainingTime(transactionDate: Long, unit: TimeUnit): Long =
            remainingTime(transactionDate = transactionDate, time = System.currentTimeMillis(), unit = unit)

    fun remainingTime(transactionDate: Long, time: Long = System.currentTimeMillis(), unit: TimeUnit = TimeUnit.MILLISECONDS): Long

    override fun equals(other: Any?): Boolean

    override fun hashCode(): Int

    override fun toString(): String

    /**
     *  The cancellation deadline as a time of day.
     */
    interface Deadline : Comparable<Deadline> {

        val hour: Int

        val minute: Int

        override fun toString(): String

    }

}
