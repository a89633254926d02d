/*
 * Logger3 that discards every record; its options report logging disabled, default level 0, and
 * LogCat's default levels.
 */
package io.renbeza.client.meta.logging

import io.renbeza.client.meta.logging2.LogCatOptions

internal class NoOpLogger : Logger3 {
    override val options: LogOptions2 = NoOpOptions()

    /**
     * Ignores scope, tag, message and arguments.
     */
    override fun log(
        scope: LogScope,
        tag: LogTag,
        message: String,
        throwable: Throwable?,
        vararg args: Any?
    ) = Unit

    class NoOpOptions : LogOptions2 {
        override val isEnabled = false
        override val defaultLevel: Int = 0
        override val levels = LogCatOptions.DEFAULT_LEVELS
    }
}
