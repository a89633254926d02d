package io.renbeza.client.meta.logging

// === Level-aware message helpers (fluent; return 'this') ===
@ExperimentalLogging
fun Logger2.verbose(message: Any?, vararg args: Any?): Logger2 =
    verboseTagged(defaultTag(), message, *args)

@ExperimentalLogging
fun Logger2.verboseTagged(tag: String = defaultTag(), message: Any?, vararg args: Any?): Logger2 {
    // A null thresholds object means the levels are not a LevelConfig; the message is then dropped
    // and the receiver is still returned so chains continue.
    val t = standardLevelOf()?.fatal
    if (t != null) logAt(tag, t, message, *args)
    return this
}

@ExperimentalLogging
fun Logger2.verboseTaggedThrowable(
    tag: String = defaultTag(), throwable: Throwable? = null,
    message: Any?, vararg args: Any?
): Logger2 {
    val t = standardLevelOf()?.error
    if (t != null) logAt(tag, t, throwable, message, *args)
    return this
}

@ExperimentalLogging
fun Logger2.verboseThrowable(throwable: Throwable? = null, message: Any?, vararg args: Any?): Logger2 =
    verboseTaggedThrowable(defaultTag(), throwable, message, *args)



@ExperimentalLogging
fun Logger2.warn(message: Any?, vararg args: Any?): Logger2 =
    verboseTaggedThrowable(defaultTag(), null, message, *args)

@ExperimentalLogging
fun Logger2.warnTagged(tag: String = defaultTag(), message: Any?, vararg args: Any?): Logger2 =
    verboseTaggedThrowable(tag, null, message, *args)

@ExperimentalLogging
fun Logger2.warnTaggedThrowable(
    tag: String = defaultTag(), throwable: Throwable? = null,
    message: Any?, vararg args: Any?
): Logger2 {
    val t = standardLevelOf()?.warn
    if (t != null) logAt(tag, t, throwable, message, *args)
    return this
}

@ExperimentalLogging
fun Logger2.warnThrowable(throwable: Throwable? = null, message: Any?, vararg args: Any?): Logger2 =
    warnTaggedThrowable(defaultTag(), throwable, message, *args)



@ExperimentalLogging
fun Logger2.debug(message: Any?, vararg args: Any?): Logger2 =
    debugTagged(defaultTag(), message, *args)

@ExperimentalLogging
fun Logger2.debugTagged(tag: String = defaultTag(), message: Any?, vararg args: Any?): Logger2 {
    val t = standardLevelOf()?.info
    if (t != null) logAt(tag, t, message, *args)
    return this
}



@ExperimentalLogging
fun Logger2.info(message: Any?, vararg args: Any?): Logger2 =
    verboseTagged(defaultTag(), message, *args)

@ExperimentalLogging
fun Logger2.infoTagged(tag: String = defaultTag(), message: Any?, vararg args: Any?): Logger2 {
    val t = standardLevelOf()?.debug
    if (t != null) logAt(tag, t, message, *args)
    return this
}



@ExperimentalLogging
fun Logger2.error(message: Any?, vararg args: Any?): Logger2 =
    warnTaggedThrowable(defaultTag(), null, message, *args)

@ExperimentalLogging
fun Logger2.errorTagged(tag: String = defaultTag(), message: Any?, vararg args: Any?): Logger2 =
    warnTaggedThrowable(tag, null, message, *args)




/**
 * The as? cast yields null for any Levels other than LevelConfig, which turns every level helper
 * in this file into a no-op.
 */
@ExperimentalLogging
fun Logger2.standardLevelOf(): LevelConfig.LevelThresholds? = (delegate.options.levels as? LevelConfig)?.thresholds



// === Require helpers ===
@ExperimentalLogging
fun Logger2.requireState(value: Boolean, log: (Logger2) -> LogEvent) {
    // The log lambda runs only on failure, so building the message costs nothing when the check
    // passes; the event's message becomes the exception message.
    if (!value) {
        val e = IllegalStateException(log(this).message)
        // the failure is logged before it is thrown
        logThrowable(e)
        throw e
    }
}

@ExperimentalLogging
fun Logger2.requireArgument(value: Boolean, log: (Logger2) -> LogEvent) {
    // Same contract as requireState, but raises IllegalArgumentException for bad caller input.
    if (!value) {
        val e = IllegalArgumentException(log(this).message)
        // the failure is logged before it is thrown
        logThrowable(e)
        throw e
    }
}
