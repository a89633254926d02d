/*
 * Receives log calls at one of the integer levels below, with a tag, message, optional throwable
 * and format arguments.
 */
package io.renbeza.client.meta.log

interface LogSink {

    fun log(type: Int, tag: LogRecord, message: String, t: Throwable?, args: Array<out Any?>? = null)

    fun log(type: Int, tag: String, message: String, t: Throwable?, args: Array<out Any?>? = null)

    companion object {

        const val TYPE_ERROR = 1
        const val TYPE_WARN = 2
        const val TYPE_INFO = 3

    }

}
