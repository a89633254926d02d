package io.renbeza.client.meta.logging

/* === Extension sugar === */


@ExperimentalLogging
inline fun <T: Logger3> Logger2.getComponent(type: Class<T>): T? = delegate.get(type)




/** --- Conditional helpers --- */
@ExperimentalLogging
fun Logger2?.logIf(level: Int, condition: Boolean = true, tag: Any? = null, log: (Logger2).() -> Any?): Logger2? =
    if (this == null) null
    else {
        // The lambda runs only when condition holds and the level is loggable; a null result logs
        // nothing, a LogEvent is logged as an event, anything else as a message, under
        // the logger's tag when tag is null.
        if (condition && isLoggable(level)) when (val event = (this@logIf).log()) {
            is LogEvent -> log(tag?.toString() ?: this.tag, level, event)
            null        -> Unit
            else        -> log(tag?.toString() ?: this.tag, level, event)
        }
        this
    }

@ExperimentalLogging
fun Logger2?.logIfDebug(level: Int, condition: Boolean = true, tag: Any? = null, log: (Logger2).() -> Any?): Logger2? =
    if (this == null) null
    else {
        if (condition && isLoggable(level)) when (val event = (this@logIfDebug).log()) {
            is LogEvent -> log(tag?.toString() ?: this.tag, level, event)
            null        -> Unit
            else        -> log(tag?.toString() ?: this.tag, level, event)
        }
        this
    }
