package io.renbeza.client

/**
 * Logs messages and errors.
 */
interface Logger {
    /**
     * Same as [withTag].
     */
    operator fun plus(tag: String): Logger {
        // Lets callers write log + "tag".
        return withTag(tag)
    }

    /**
     * Returns a logger for the given [tag].
     */
    fun withTag(tag: String): Logger

    /**
     * A null throwable routes to log, otherwise to err; the logger is returned for chaining.
     */
    operator fun invoke(throwable: Throwable?, message: String, vararg values: Any?): Logger {
        val throwable_ = throwable
        return if (throwable_ == null) log(message, *values)
        else err(throwable_, message, *values)
    }

    operator fun invoke(message: String, vararg values: Any?): Logger {
        return log(message, *values)
    }

    /**
     * Logs the `throwable` as an error with [message] followed by the optional [values].
     */
    fun err(throwable: Throwable?, message: String, vararg values: Any?): Logger

    /**
     * Logs the [message] followed by the optional [values].
     */
    fun log(message: String, vararg values: Any?): Logger
}
