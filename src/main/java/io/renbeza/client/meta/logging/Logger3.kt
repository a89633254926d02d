/*
 * Logger that writes messages for a scope and tag, can be joined with a second logger, and looks
 * itself up by type.
 */
package io.renbeza.client.meta.logging

interface Logger3 {

    val options: LogOptions2

    fun combine(delegate: Logger3?): Logger3 {
        if (delegate !== this && delegate != null) {
            val levelable = delegate.options.atLevelOrDefault()
            // Joins only when the delegate's resolved level differs from its kind's default.
            return if (levelable.level != levelable.kind.defaultLevel) CompositeLogger(this, delegate) else this
        }
        return this
    }

    fun log(scope: LogScope, tag: LogTag, message: String, error: Throwable? = null, vararg args: Any?)

    operator fun <T : Logger3> get(clazz: Class<T>): T? {
        return if (clazz.isInstance(this)) clazz.cast(this) else null
    }

}
