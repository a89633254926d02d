package io.renbeza.client.meta.log

import android.util.Log
import io.renbeza.client.ClientOptions
import io.renbeza.client.Logger
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging2.getDefaultLog

/**
 * The client's root logger: the public [Logger] of Client.log over the SDK's [Logger2], built at
 * the level of the client's log options (LogCat output, warnings and up when none is set).
 */
class MessageLogger(private val logger: Logger2) : Logger, Logger2 by logger {

    constructor(options: ClientOptions) : this(getDefaultLog(options.logOptions?.logLevel ?: Log.WARN))

    override fun plus(tag: String): MessageLogger = withTag(tag)

    override fun withTag(tag: String): MessageLogger = MessageLogger(logger.tagged(tag))

    override fun err(throwable: Throwable?, message: String, vararg values: Any?): Logger {
        logger.log(Log.ERROR, throwable, message, *values)
        return this
    }

    override fun log(message: String, vararg values: Any?): Logger {
        logger(message = message, args = values)
        return this
    }

    override fun toString(): String = logger.toString()
}
