/*
 * Adds fluent level helpers to Logger2, each returning the same logger so calls can be chained.
 * Each level reads its number from standardLevelOf, which is non-null only when the delegate's
 * options.levels is a LevelConfig; otherwise the call logs nothing. Untagged and throwable-less
 * variants forward to the tagged or throwable forms with the logger's own tag. The require helpers
 * build a LogEvent through a lambda only on failure, log its message at Log.ERROR with the
 * exception, then throw it.
 */
package io.renbeza.client.meta.logging

import android.util.Log

// === Level-aware message helpers (fluent; return 'this') ===
@ExperimentalLogging
fun Logger2.verbose(message: Any?, vararg args: Any?): Logger2 =
    verboseTagged(tag, message, *args)

@ExperimentalLogging
fun Logger2.verboseTagged(tag: String = this.tag, message: Any?, vararg args: Any?): Logger2 {
    // A null threshold means the levels are not a LevelConfig, so the message is dropped silently
    // and not logged at any fallback level.
    val t = standardLevelOf()?.verbose
    if (t != null) log(tag, t, message, *args)
    return this
}

@ExperimentalLogging
fun Logger2.verboseTaggedThrowable(
    tag: String = this.tag, throwable: Throwable? = null,
    message: Any?, vararg args: Any?
): Logger2 {
    val t = standardLevelOf()?.verbose
    if (t != null) log(tag, t, throwable, message, *args)
    return this
}

@ExperimentalLogging
fun Logger2.verboseThrowable(throwable: Throwable? = null, message: Any?, vararg args: Any?): Logger2 =
    verboseTaggedThrowable(tag, throwable, message, *args)



/**
 * Passes a null throwable, so every warn variant shares one throwable-aware path, unlike debug,
 * info and error.
 */
@ExperimentalLogging
fun Logger2.warn(message: Any?, vararg args: Any?): Logger2 =
    warnTaggedThrowable(tag, null, message, *args)

@ExperimentalLogging
fun Logger2.warnTagged(tag: String = this.tag, message: Any?, vararg args: Any?): Logger2 =
    warnTaggedThrowable(tag, null, message, *args)

@ExperimentalLogging
fun Logger2.warnTaggedThrowable(
    tag: String = this.tag, throwable: Throwable? = null,
    message: Any?, vararg args: Any?
): Logger2 {
    val t = standardLevelOf()?.warn
    if (t != null) log(tag, t, throwable, message, *args)
    return this
}

@ExperimentalLogging
fun Logger2.warnThrowable(throwable: Throwable? = null, message: Any?, vararg args: Any?): Logger2 =
    warnTaggedThrowable(tag, throwable, message, *args)



@ExperimentalLogging
fun Logger2.debug(message: Any?, vararg args: Any?): Logger2 =
    debugTagged(tag, message, *args)

@ExperimentalLogging
fun Logger2.debugTagged(tag: String = this.tag, message: Any?, vararg args: Any?): Logger2 {
    val t = standardLevelOf()?.debug
    if (t != null) log(tag, t, message, *args)
    return this
}



@ExperimentalLogging
fun Logger2.info(message: Any?, vararg args: Any?): Logger2 =
    infoTagged(tag, message, *args)

@ExperimentalLogging
fun Logger2.infoTagged(tag: String = this.tag, message: Any?, vararg args: Any?): Logger2 {
    val t = standardLevelOf()?.info
    if (t != null) log(tag, t, message, *args)
    return this
}



@ExperimentalLogging
fun Logger2.error(message: Any?, vararg args: Any?): Logger2 =
    errorTagged(tag, message, *args)

@ExperimentalLogging
fun Logger2.errorTagged(tag: String = this.tag, message: Any?, vararg args: Any?): Logger2 {
    val t = standardLevelOf()?.error
    if (t != null) log(tag, t, message, *args)
    return this
}




/**
 * The safe cast yields null for any levels type other than LevelConfig, which turns every helper
 * above into a no-op.
 */
@ExperimentalLogging
fun Logger2.standardLevelOf(): LevelConfig.LevelThresholds? = (delegate.options.levels as? LevelConfig)?.thresholds



// === Require helpers ===
@ExperimentalLogging
fun Logger2.requireState(value: Boolean, log: (Logger2) -> LogEvent) {
    if (!value) {
        // The lambda runs only when value is false, so building the event costs nothing on
        // success; its message becomes the exception text.
        val e = IllegalStateException(log(this).message)
        // the failure is logged before it is thrown
        log(Log.ERROR, e, e.message)
        throw e
    }
}

@ExperimentalLogging
fun Logger2.requireArgument(value: Boolean, log: (Logger2) -> LogEvent) {
    if (!value) {
        val e = IllegalArgumentException(log(this).message)
        // the failure is logged before it is thrown
        log(Log.ERROR, e, e.message)
        throw e
    }
}
