/*
 * Sends log calls to a Logger3 delegate. A LogTagger builds tags and records, a Leveler gates
 * levels, and a Printer2 writes the output. A LockedValue holds the LoggerCache with the scope,
 * the formatter and the set of seen messages. Every print path asks the cache for an elevated
 * level, builds a record, formats if needed and hands the text to the printer. Loggers made by
 * tagged or withLevel share the source's LockedValue, so scope bindings and once-deduplication are
 * shared with it. withConvertersOf gives the new logger its own LockedValue.
 */
package io.renbeza.client.meta.log

import io.renbeza.client.meta.logging.Logger2 as GenericLogger
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.LogTag
import io.renbeza.client.meta.logging.Levelable
import io.renbeza.client.meta.logging.Levels
import io.renbeza.client.meta.logging.Logger3
import io.renbeza.client.meta.logging.ValueFormatter

internal class Logger2 : GenericLogger {

    companion object {

        /**
         * Printer2.logError reports print failures here, and this sink discards everything, so
         * those failures produce no output.
         */
        val defaultPrinter: LogSink = Printers.noopPrinter

        fun newLogger(scope: LogScope, baseTag: String, tag: String, level: Int, delegate: Logger3): Logger2 {
            return Logger2(scope, baseTag, tag, level, delegate)
        }

    }

    private val qualifier: LogTagger

    val leveler: Leveler

    private val printer: Printer2

    private val state: LockedValue<LoggerCache>

    /**
     * Leveler and LogTagger are built from the delegate's options, and printerFor picks the
     * printer variant. The cache receives this logger before construction finishes.
     */
    private constructor(scope: LogScope, baseTag: String, tag: String, level: Int, delegate: Logger3) {
        val options = delegate.options
        leveler = Leveler(options.levels, level)
        qualifier = LogTagger(options.tags, options.separator, options.repeat, options.timer, baseTag, tag, options.fallbackLevel)
        printer = Printer2.printerFor(delegate)
        state = LockedValue(LoggerCache(scope, this))
    }

    /**
     * Reuses the source's tagger, leveler and printer but creates a new LockedValue from the
     * source scope plus the converters. A later bindState on either logger does not affect the
     * other.
     */
    constructor(logger: Logger2, converters: Map<Class<*>, ValueFormatter>) {
        qualifier = logger.qualifier
        leveler = logger.leveler
        printer = logger.printer
        state = LockedValue(LoggerCache(logger.scope.withConverters(converters), this))
    }

    /**
     * Shares the source's LockedValue itself, so setScope on either logger is seen by both, and so
     * are the once-style seen messages.
     */
    constructor(qualifier: LogTagger, leveler: Leveler, logger: Logger2) {
        this.qualifier = qualifier
        this.leveler = leveler
        state = logger.state
        printer = logger.printer
    }

    /**
     * Reads the cache without taking the lock, so it may see the value from just before a
     * concurrent bindState.
     */
    override val scope: LogScope
        get() = state.getValue().elevate


    /**
     * Computes the replacement cache and stores it inside the same lock, so two concurrent binds
     * cannot overwrite each other.
     */
    fun bindState(scope: LogScope): LoggerCache {
        return synchronized(state.getLock()) {
            state.getValue().elevateTo(scope, this).also { state.replaceValue(it) }
        }
    }

    /**
     * A null scope returns early and leaves the current binding in place.
     */
    override fun setScope(scope: LogScope?) {
        bindState(scope ?: return)
    }

    /**
     * Level settings on the scope override this logger's own leveler whenever they are present.
     */
    fun resolveLeveler(): Levelable = scope.levelSettings ?: leveler


    /**
     * At the default level this jumps to the level set's max; otherwise it goes one step up. For
     * example, current 3 (not the default) gives 4. withLevel returns this when the level does not
     * change.
     */
    override fun getParent(): Logger2 = withLevel(
            if (leveler.currentLevel == leveler.levelSet.defaultLevel) leveler.levelSet.max else leveler.currentLevel + 1
        )

    /**
     * The mirror of getParent: the default level jumps to min, any other level goes one lower.
     */
    override fun getChild(): Logger2 = withLevel(
            if (leveler.currentLevel == leveler.levelSet.defaultLevel) leveler.levelSet.min else leveler.currentLevel - 1
        )

    override val kind: Levels
        get() = leveler.levelSet

    override val tag: String
        get() = qualifier.fullTag

    /**
     * Reports the scope override when there is one, so it may differ from leveler.currentLevel.
     */
    override val level: Int
        get() = resolveLeveler().level

    override val delegate: Logger3
        get() = printer.delegate


    override operator fun plus(tag: String): GenericLogger = tagged(tag)

    override val log: GenericLogger
        get() = this

    fun asLogger(): Logger2 = this


    /**
     * A null tag is passed to the matcher as null, not as the string "null".
     */
    override fun isLoggableTag(tag: Any?): Boolean = qualifier.isMatchingTag(tag?.toString())

    override fun isEnabled(level: Int): Boolean = resolveLeveler().isLoggable(level)

    /**
     * Returns this only when the level is non-null and loggable, which lets callers chain with ?.
     * and skip the work otherwise.
     */
    override fun logIfEnabled(level: Int?): GenericLogger? = if (level != null && resolveLeveler().isLoggable(level)) this else null

    override fun isLoggable(level: Int): Boolean = resolveLeveler().isLoggable(level)

    override fun isLoggable(type: Int, level: Int?): Boolean = resolveLeveler().isLoggable(type, level)

    override fun isLoggable(tag: LogTag, level: Int): Boolean = resolveLeveler().isLoggable(tag, level)


    /**
     * Unlike the isLoggable checks, min and max use this logger's own leveler and ignore any scope
     * override.
     */
    override fun min(level1: Int, level2: Int): Int = leveler.min(level1, level2)

    override fun max(level1: Int, level2: Int): Int = leveler.max(level1, level2)


    override fun createEvent(msg: Any?, vararg args: Any?): LogEvent = createMessage(null, msg, *args)

    /**
     * Formats straight away at the resolved level, even when that level is not loggable. The raw
     * args and the throwable are kept on the event next to the formatted text.
     */
    override fun createMessage(throwable: Throwable?, msg: Any?, vararg args: Any?): LogEvent {
        return LogError(state.getValue().formatter.formatWithThrowable(resolveLeveler().level, qualifier.fullTag, msg, throwable, *args), args, throwable)
    }

    override fun createMessage(msg: Any?, vararg args: Any?): LogEvent = createMessage(null, msg, *args)

    override fun createEvent(throwable: Throwable?, msg: Any?, vararg args: Any?): LogEvent = createMessage(throwable, msg, *args)

    override fun toLogMessage(msg: Any?, vararg args: Any?): LogEvent? = toLogMessage(null, msg, *args)

    /**
     * The event is always built first; the cache's accepts then decides whether the caller gets it
     * or null.
     */
    override fun toLogMessage(throwable: Throwable?, msg: Any?, vararg args: Any?): LogEvent? {
        val event = createMessage(throwable, msg, *args)
        val acceptor = state.getValue()
        return if (acceptor.accepts(event)) event else null
    }


    override fun log(level: Int, event: LogEvent): Logger2 = logWithProcess(level, null, event)

    override fun log(tag: String, level: Int, event: LogEvent): Logger2 = logWithProcess(level, tag, event)

    override operator fun invoke(level: Int, event: LogEvent): Logger2 = logWithProcess(level, null, event)

    override operator fun invoke(tag: String, level: Int, event: LogEvent): Logger2 = logWithProcess(level, tag, event)

    /**
     * Deduplicates on the hashCode of the event message, with null counted as 0, so different
     * messages with equal hashes are logged only once. Once the scope is disposed, the set is
     * cleared and nothing is logged. If adding to the set throws, getOrDefault(true) lets the
     * message through.
     */
    override fun once(level: Int, event: LogEvent): Logger2 {
        val logger = event.message
        val state = state.getValue()
        if (state.elevate.disposed) {
            state.seenMessages.clear()
        } else {
            if (runCatching { state.seenMessages.add(logger?.hashCode() ?: 0) }.getOrDefault(true)) {
                logWithProcess(level, null, event)
            }
        }
        return this
    }

    /**
     * Same deduplication rules as once(level, event), with the tag passed on.
     */
    override fun once(tag: String, level: Int, event: LogEvent): Logger2 {
        val message = event.message
        val state = state.getValue()
        if (state.elevate.disposed) {
            state.seenMessages.clear()
        } else {
            if (runCatching { state.seenMessages.add(message?.hashCode() ?: 0) }.getOrDefault(true)) {
                logWithProcess(level, tag, event)
            }
        }
        return this
    }

    /**
     * Null or blank lines are dropped before any level check.
     */
    override fun logLine(level: Int, line: String) {
        if (!line.isNullOrBlank()) {
            logWithProcess(level, null, LogError(line))
        }
    }

    /**
     * Uses the delegate's printlnLevel. A null message returns early without logging.
     */
    override fun println(message: String?) {
        logLine(printer.delegate.options.printlnLevel, message ?: return)
    }

    /**
     * Process and thread go into the record that createRecord builds, not into the message text.
     */
    override fun logWithThread(tag: String, level: Int, line: String, process: String, thread: String): Logger2 {
        return logWithProcess(level, tag, LogError(line), process, thread)
    }

    override fun log(level: Int, msg: Any?, vararg args: Any?): Logger2 {
        return printInternal(level, null, null, msg, *args)
    }

    override fun log(level: Int, throwable: Throwable?, msg: Any?, vararg args: Any?): Logger2 {
        return printInternal(level, null, throwable, msg, *args)
    }

    override operator fun invoke(level: Int, msg: Any?, vararg args: Any?): Logger2 {
        return printInternal(level, null, null, msg, *args)
    }

    override operator fun invoke(level: Int, throwable: Throwable?, msg: Any?, vararg args: Any?): Logger2 {
        return printInternal(level, null, throwable, msg, *args)
    }

    /**
     * The key is the hashCode of msg alone, not of the formatted result. The same template with
     * different args is therefore printed only the first time.
     */
    override fun once(level: Int, msg: Any?, vararg args: Any?): Logger2 {
        val state = state.getValue()
        if (state.elevate.disposed) {
            state.seenMessages.clear()
        } else {
            if (runCatching { state.seenMessages.add(msg?.hashCode() ?: 0) }.getOrDefault(true)) {
                printInternal(level, null, null, msg, *args)
            }
        }
        return this
    }

    /**
     * Same rules as once(level, msg, args); the throwable plays no part in the key.
     */
    override fun once(level: Int, throwable: Throwable?, msg: Any?, vararg args: Any?): Logger2 {
        val state = state.getValue()
        if (state.elevate.disposed) {
            state.seenMessages.clear()
        } else {
            if (runCatching { state.seenMessages.add(msg?.hashCode() ?: 0) }.getOrDefault(true)) {
                printInternal(level, null, throwable, msg, *args)
            }
        }
        return this
    }

    override fun log(tag: String, level: Int, msg: Any?, vararg args: Any?): Logger2 {
        return printInternal(level, tag, null, msg, *args)
    }

    override fun log(tag: String, level: Int, throwable: Throwable?, msg: Any?, vararg args: Any?): Logger2 {
        return printInternal(level, tag, throwable, msg, *args)
    }

    override operator fun invoke(tag: String, level: Int, msg: Any?, vararg args: Any?): Logger2 {
        return printInternal(level, tag, null, msg, *args)
    }

    override operator fun invoke(tag: String, level: Int, throwable: Throwable?, msg: Any?, vararg args: Any?): Logger2 {
        return printInternal(level, tag, throwable, msg, *args)
    }

    /**
     * Tagged form of the same deduplication; the tag does not affect the key either.
     */
    override fun once(tag: String, level: Int, msg: Any?, vararg args: Any?): Logger2 {
        val state = state.getValue()
        if (state.elevate.disposed) {
            state.seenMessages.clear()
        } else {
            if (runCatching { state.seenMessages.add(msg?.hashCode() ?: 0) }.getOrDefault(true)) {
                printInternal(level, tag, null, msg, *args)
            }
        }
        return this
    }

    override fun once(tag: String, level: Int, throwable: Throwable?, msg: Any?, vararg args: Any?): Logger2 {
        val state = state.getValue()
        if (state.elevate.disposed) {
            state.seenMessages.clear()
        } else {
            if (runCatching { state.seenMessages.add(msg?.hashCode() ?: 0) }.getOrDefault(true)) {
                printInternal(level, tag, throwable, msg, *args)
            }
        }
        return this
    }

    private fun printInternal(level: Int, tag: String?, throwable: Throwable?, msg: Any?, vararg args: Any?): Logger2 {
        val acceptor = state.getValue()
        // elevatedLevel returns null when the level is not loggable, and then nothing is formatted.
        // record.line() runs in finally even when formatting or printing throws.
        acceptor.elevatedLevel(level, leveler)?.let { lvl ->
            val record = qualifier.createRecord(tag, lvl)
            try {
                // The record carries the tag and the elevated level into formatting. The printer
                // also gets the raw args, which the printers only use for error reporting or pass
                // on to the sink.
                val formatted = acceptor.formatter.formatTagged(record, msg, throwable, *args)
                printer.printLines(scope, record, formatted, throwable, *args)
            } finally {
                record.line
            }
        }
        return this
    }

    /**
     * Only LogRecord tags are logged. Any other LogTag kind is ignored, and this is still
     * returned.
     */
    override fun withTag(tag: LogTag, event: LogEvent): Logger2 {
        when (tag) {
            is LogRecord -> logRecord(tag, event)
        }
        return this
    }

    /**
     * The event text is already formatted, so it is printed as is. It is gated by the same
     * elevatedLevel check as printInternal.
     */
    fun logWithProcess(level: Int, tag: String?, event: LogEvent, process: String? = null, thread: String? = null): Logger2 {
        val acceptor = state.getValue()
        acceptor.elevatedLevel(level, leveler)?.let { lvl ->
            val record = qualifier.createRecord(tag, lvl, process, thread)
            try {
                printer.printLines(scope, record, event.message, event.throwable, *event.args)
            } finally {
                record.line
            }
        }
        return this
    }

    /**
     * Uses the record's pid as the level for the gate and prints the given record unchanged
     * instead of building a new one.
     */
    fun logRecord(tag: LogRecord, event: LogEvent): Logger2 {
        val acceptor = state.getValue()
        acceptor.elevatedLevel(tag.pid, leveler)?.let {
            tag.parentTag
            try {
                printer.printLines(scope, tag, event.message, event.throwable, *event.args)
            } finally {
                tag.line
            }
        }
        return this
    }

    // Runs the log block only the first time this message is seen in the current scope.
    fun logLazy(msg: Any?, log: () -> Unit): Logger2 {
        // When the scope is disposed, the seen set is cleared and the block does not run. The key
        // is the hashCode of msg, as in the once overloads.
        val state = this.state.getValue()
        if (state.elevate.disposed) {
            state.seenMessages.clear()
        } else {
            if (runCatching { state.seenMessages.add(msg?.hashCode() ?: 0) }.getOrDefault(true))
                log()
        }
        return this
    }


    fun withTagName(tag: String): Logger2 {
        return tagged(tag)
    }

    /**
     * Returns this for a null tag, or when the LogTagger compares equal after adding the tag.
     * Otherwise the new logger shares this logger's state.
     */
    override fun tagged(tag: Any?): Logger2 {
        if (tag == null) return this
        val original = qualifier
        val modified = original.withTag(tag.toString())
        if (original == modified) return this

        return Logger2(modified, leveler, this)
    }

    /**
     * An empty map returns this, so nothing is copied.
     */
    override fun withConvertersOf(converters: Map<Class<*>, ValueFormatter>): Logger2 {
        return if (converters.isEmpty()) this else Logger2(this, converters)
    }

    /**
     * Returns this for null or for the current level. Otherwise it returns a logger with a new
     * leveler that shares this state.
     */
    override fun withLevel(level: Int?): Logger2 {
        return if (level != null && leveler.currentLevel != level) Logger2(qualifier, leveler.withLevel(level), this) else this
    }

    /**
     * Does not change this logger; the caller must use the returned logger.
     */
    override fun setDefaultLevel(level: Int?): GenericLogger = withLevel(level)

    fun forLevel(level: Int?): Logger2 = withLevel(level)


    /**
     * The order is flush if requested, then scope disposal, then printer.flush. printer.flush
     * closes any Closeable delegate, so this logger should not print afterwards. The once-style
     * calls check the disposed flag of this same scope object.
     */
    override fun dispose(flush: Boolean) {
        if (flush) {
            flush()
        }
        scope.dispose()
        printer.flush()
    }

    /**
     * The level shown is the one after any scope override, not leveler.currentLevel.
     */
    override fun toString(): String {
        return "Logger[${System.identityHashCode(this)}; tag: $qualifier; level: ${leveler.levelName(resolveLeveler().level)}; " +
            "leveler: $leveler; printed: ${printer.printCount}; $state]"
    }


}
