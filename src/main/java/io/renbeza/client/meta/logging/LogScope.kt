package io.renbeza.client.meta.logging

import android.app.Application
import java.util.Locale

interface LogScope : BaseScope {

    val disposed: Boolean

    /** Scopes can only be elevated to a scope of the same or a higher rank. */
    val rank: Int
        get() = 0

    /** Identifies the scope (with [rank] and [key]) across instances; null when it has none. */
    val id: String?
        get() = null

    val key: Any?
        get() = null

    /** Values whose default minimum level is below this are left out of messages. */
    val minimumLevel: Int
        get() = 0

    val application: Application?
        get() = null

    val locale: Locale
        get() = Locale.US

    val messageFormatter: ((LogScope, String) -> String)?
        get() = null

    val levelSettings: Levelable?
        get() = null

    /**
     * The scope's own levelSettings take priority; defaultValue is used only when those are null.
     */
    fun isLevelEnabled(level: Int, defaultValue: Levelable): Boolean {
        val settings = levelSettings ?: defaultValue
        return settings.isLoggable(level)
    }

    /**
     * This is null when the scope has no levelSettings.
     */
    override fun level(): Int? {
        return levelSettings?.level
    }

    /**
     * Flags default to 1 for every scope.
     */
    override fun flags(): Int? = 1

    fun dispose()

    fun <T> get(clazz: Class<T>): T? = null

    fun withConverters(converters: Map<Class<*>, ValueFormatter>): LogScope

    val converters: Map<Class<*>, ValueFormatter>?
        get() = null
}
