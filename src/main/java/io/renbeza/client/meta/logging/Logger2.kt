package io.renbeza.client.meta.logging

import android.util.Printer
import java.io.Flushable

/**
 * Enhanced logging interface with Android-specific and convenience features.
 */
interface Logger2 : Levelable, LogHolder, Flushable, Printer {
    /**
     * This is the tag required by LogHolder.
     */
    override val tag: String

    /**
     * Delegates to isLoggable, so both checks agree unless one is overridden alone.
     */
    override fun isEnabled(level: Int): Boolean = isLoggable(level)

    override val level: Int

    override fun flush() {
        // Read once into a local so the smart cast after the is-check holds.
        val delegate = this.delegate
        // Failures from the delegate's flush are swallowed, so flushing through this logger never
        // throws.
        if (delegate is Flushable) runCatching { delegate.flush() }
    }

    /**
     * A Logger2 is its own LogHolder, so holders can hand it out directly.
     */
    override val log: Logger2 get() = this

    /**
     * Delegate being wrapped by this logger.
     */
    val delegate: Logger3

    /**
     * The covariant return narrows Levelable's parent to Logger2; getChild does the same.
     */
    override fun getParent(): Logger2?

    override fun getChild(): Logger2?

    /**
     * Creates a logger for the given tag.
     *
     * ```
     * val subLogger = logger.plus("NETWORK")
     * ```
     */
    operator fun plus(tag: String): Logger2

    /**
     * From android.util.Printer, so this logger can receive printer output line by line.
     */
    override fun println(message: String?)

    /**
     * Narrows the return to Logger2; a null level is accepted.
     */
    override fun withLevel(@LevelRange level: Int?): Logger2

    fun withTag(tag: LogTag, message: LogEvent): Logger2

    /**
     * Logs a message with throwable at specified level.
     */
    fun log(@LevelRange level: Int, throwable: Throwable? = null, message: Any?, vararg args: Any?): Logger2

    /**
     * Logs a message at specified level.
     */
    fun log(@LevelRange level: Int, message: Any?, vararg args: Any?): Logger2

    fun log(@LevelRange level: Int, message: LogEvent): Logger2

    /**
     * Logs a message with throwable at specified level.
     */
    fun log(tag: String = this.tag, @LevelRange level: Int, throwable: Throwable? = null, message: Any?, vararg args: Any?): Logger2

    /**
     * Logs a message at specified level.
     */
    fun log(tag: String = this.tag, @LevelRange level: Int, message: Any?, vararg args: Any?): Logger2

    /**
     * In the overloads taking a tag, the default is this.tag, evaluated at each call.
     */
    fun log(tag: String = this.tag, @LevelRange level: Int, message: LogEvent): Logger2

    /**
     * Logs a message with throwable at specified level once.
     */
    fun once(@LevelRange level: Int, throwable: Throwable? = null, message: Any?, vararg args: Any?): Logger2

    /**
     * Logs a message at specified level once.
     */
    fun once(@LevelRange level: Int, message: Any?, vararg args: Any?): Logger2

    /**
     * Logs a message at specified level once.
     */
    fun once(@LevelRange level: Int, message: LogEvent): Logger2

    /**
     * Logs a message with throwable at specified level once.
     */
    fun once(tag: String = this.tag, @LevelRange level: Int, throwable: Throwable? = null, message: Any?, vararg args: Any?): Logger2

    /**
     * Logs a message at specified level once.
     */
    fun once(tag: String = this.tag, @LevelRange level: Int, message: Any?, vararg args: Any?): Logger2

    /**
     * Logs a message at specified level once.
     */
    fun once(tag: String = this.tag, @LevelRange level: Int, message: LogEvent): Logger2

    /**
     * Logs a message with throwable at specified level.
     */
    operator fun invoke(tag: String = this.tag, @LevelRange level: Int, throwable: Throwable? = null, message: Any?, vararg args: Any?): Logger2

    /**
     * Logs a message at specified level, by default the delegate's minimum level.
     */
    operator fun invoke(tag: String = this.tag, @LevelRange level: Int = delegate.options.minLevel, message: Any?, vararg args: Any?): Logger2

    /**
     * Logs a message at specified level.
     */
    operator fun invoke(tag: String = this.tag, @LevelRange level: Int, message: LogEvent): Logger2

    /**
     * Logs a message with throwable at specified level.
     */
    operator fun invoke(level: Int, throwable: Throwable? = null, message: Any?, vararg args: Any?): Logger2

    /**
     * Logs a message at specified level.
     */
    operator fun invoke(level: Int, message: Any?, vararg args: Any?): Logger2

    /**
     * Logs a message at specified level.
     */
    operator fun invoke(level: Int, message: LogEvent): Logger2

    fun setDefaultLevel(level: Int?): Logger2

    /**
     * Creates a tagged logger.
     */
    fun tagged(tag: Any?): Logger2

    /**
     * Logs a line with specified level.
     */
    fun logLine(@LevelRange level: Int, message: String)

    /**
     * Creates logger with a Pair converter.
     */
    fun withConverter(converter: Pair<Class<*>, ValueFormatter>): Logger2 = withConverter(converter.first, converter.second)

    /**
     * Creates logger with a typed converter.
     */
    fun withConverter(type: Class<*>, converter: ValueFormatter): Logger2 = withConvertersOf(mapOf(type to converter))

    /**
     * Creates logger with multiple converters.
     */
    fun withConverters(converters: Map<Class<*>, ValueFormatter>): Logger2 = withConvertersOf(converters)

    /**
     * Creates logger with custom implementation of multiple converters.
     */
    fun withConvertersOf(converters: Map<Class<*>, ValueFormatter>): Logger2

    /**
     * Process and thread are passed in explicitly instead of taken from the caller.
     */
    fun logWithThread(tag: String, @LevelRange level: Int, message: String, process: String, thread: String): Logger2

    /**
     * Sets the scope used for logging.
     */
    fun setScope(scope: LogScope?)

    /**
     * Disposes log scope if present.
     */
    fun dispose(flush: Boolean = true)

    /**
     * Checks whether logging is enabled for the given tag.
     */
    fun isLoggableTag(tag: Any?): Boolean

    /**
     * Checks if logging is enabled at specified level.
     */
    override fun isLoggable(@LevelRange level: Int): Boolean

    /**
     * The scope used to evaluate log messages.
     */
    val scope: LogScope

    /**
     * Creates log event with no throwable.
     */
    fun createEvent(message: Any?, vararg args: Any?): LogEvent

    /**
     * Creates log event with throwable.
     */
    fun createEvent(throwable: Throwable?, message: Any?, vararg args: Any?): LogEvent

    /**
     * Creates log with no throwable.
     */
    fun createMessage(message: Any?, vararg args: Any?): LogEvent

    /**
     * Creates log with throwable.
     */
    fun createMessage(throwable: Throwable?, message: Any?, vararg args: Any?): LogEvent

    /**
     * Creates log event, or null when the current scope does not accept it.
     */
    fun toLogMessage(message: Any?, vararg args: Any?): LogEvent?

    fun toLogMessage(throwable: Throwable?, message: Any?, vararg args: Any?): LogEvent?

    /**
     * The event for the message, or null when the current scope does not accept it.
     */
    fun event(message: Any?, vararg args: Any?): LogEvent? = toLogMessage(message, *args)

    fun event(throwable: Throwable?, message: Any?, vararg args: Any?): LogEvent? = toLogMessage(throwable, message, *args)
}
