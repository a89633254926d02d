/*
 * Wraps another AppOptions and forwards each overridden property and logIfEnabled to it, reading
 * the wrapped value on every access. Open members let subclasses replace selected options while
 * the rest pass through.
 */
package io.renbeza.client.meta.util

import android.app.Application
import io.renbeza.client.meta.logging.Logger2

open class OptionsWrapper(open val options: AppOptions): AppOptions {
    override val application: Application
        get() = options.application

    override val log: Logger2
        get() = options.log

    override val level: Int
        get() = options.level

    override val tag: String
        get() = options.tag

    override val version: Int?
        get() = options.version

    override fun logIfEnabled(level: Int?): Logger2? {
        return options.logIfEnabled(level)
    }
}
