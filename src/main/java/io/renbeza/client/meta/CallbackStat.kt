/*
 * Describes one timed callback record: its id, name, the thread it ran on, created and recorded
 * times, duration, warn flag and optional throwable. Records compare with each other and render
 * themselves through toOutput.
 */
package io.renbeza.client.meta

import io.renbeza.client.Output
import io.renbeza.client.OutputType

interface CallbackStat: Output, Comparable<CallbackStat> {

    val id: Int

    val name: String

    val thread: Thread

    val created: Long

    val recorded: Long

    val time: Long

    val resumed: Boolean?

    val disposed: Boolean?

    val warn: Boolean

    val throwable: Throwable?

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T

    interface Thread {

        val name: String

        val id: Long

        val main: Boolean

        val unexpected: Boolean

    }

}
