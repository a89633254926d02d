/*
 * Process-wide logger holder, routed to a no-op delegate at LogCat's default level.
 */
package io.renbeza.client.meta.logging

import io.renbeza.client.meta.logging2.LogCatOptions
import kotlin.LazyThreadSafetyMode

object Logs : LogHolder {
    private val router = object : ConfigurableLogger(LoggerFactory(NoOpLogger(), level = LogCatOptions.DEFAULT_LEVELS.defaultLevel)) {
        // Scopes are disposed at once, so the router never reuses its cache; lazyLog keeps the
        // first logger.
        override fun newScope() = super.newScope().apply { dispose() }
    }

    private val lazyLog by lazy(LazyThreadSafetyMode.NONE) { router.log }

    override val log get() = lazyLog
    override fun toString() = lazyLog.toString()
}
