/*
 * Holds the mutable options for one request behind a lock on the instance, with setters routed
 * through guardedSet so that the lock level decides what may still change. Level-0 fields can
 * change only while the level is 0, level-1 fields while it is at most 1, and level 2 marks the
 * object disposed. Callers fill the options, then call lock to raise the level, optionally taking
 * an unlocked copy built by copyTo. The same state is rendered as text, JSON, CSV or a bundle
 * through one shared toBuilder field sequence.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.delegate
import android.content.ComponentName
import android.os.PersistableBundle
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.RequestOptions
import io.renbeza.client.meta.bundle2.BundleStore
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.util.Disposable
import io.renbeza.client.meta.util.formatNamed
import java.util.Locale

/**
 * Mutable class that allows setting and reading request options freely. This object can be
 * locked at a specific level to restrict the options that can be changed later at runtime. See
 * [RequestOptions] for more information on the various options.
 */
internal open class RequestOptionsImpl internal constructor(val requestIdentity: MessageRecord) : RequestOptions, CallbackOutput, Disposable {
    override val requestId = requestIdentity.name

    /**
     * True exactly when raiseLevel has pushed the level to 2; read without the lock, unlike
     * immutable.
     */
    override val disposed get() = level == 2

    override var activityToResume: ComponentName? = null
        get() = synchronized(this) { field }
        set(activity) = guardedSet(0, activity, field) { field = activity }

    /**
     * Alias of posData, so it shares its level-1 guard and its builder reset.
     */
    override var appData: PersistableBundle?
        get() = posData
        set(data) { posData = data }

    override var appLocale: Locale?
        get() = synchronized(this) { explicitLocale ?: systemLocale }
        set(locale) = guardedSet(1, locale, explicitLocale) { explicitLocale = locale }

    override var compatibility: ClientCompatibility? = null
        get() = synchronized(this) { field }
        set(compatibility) = guardedSet(0, compatibility, field) { field = compatibility?.coerceAtLeast(ClientCompatibility.PARTIAL) }

    override var posData: PersistableBundle? = null
        get() = synchronized(this) { field }
        set(data) = guardedSet(1, data, field) { if (field !== data) posDataBuilder = null; field = data }

    override var processingUpdates: Boolean? = null
        get() = synchronized(this) { field }
        set(updates) = guardedSet(0, updates, field) { field = updates }

    override var resumedDeadline: Long? = null
        get() = synchronized(this) { field }
        set(deadline) = guardedSet(1, deadline, field) { field = deadline }

    override var switchBackTimeout: Long? = null
        get() = synchronized(this) { field }
        set(timeout) = guardedSet(0, timeout, field) { field = timeout }

    override var token: String? = null
        get() = synchronized(this) { field }
        set(token) = guardedSet(0, token, field) { field = token }

    /**
     * Adds one entry, creating the bundle on first use. Because value and old are the same
     * reference, a locked object (level above 1) ignores the call instead of raising a failure.
     */
    override fun posData(key: String, value: Any?): RequestOptionsImpl {
        var data = posData
        guardedSet(1, data, data) {
            if (data == null) {
                data = PersistableBundle()
                // Goes through the posData setter, which clears the cached builder because the
                // field was null; the nested guardedSet reenters the lock already held.
                posData = data
            }
            val builder = posDataBuilder ?: BundleStore(data).also { posDataBuilder = it }
            builder.put(key, value)
        }
        return this
    }

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?) = builder.toBuilder(this, alternate, index)

    /**
     * The level never goes down: lock(1) after lock(2) leaves 2. With returnCopy, the copy starts
     * at level 0 under the same identity and so accepts every option it is given.
     */
    open fun lock(level: Int, returnCopy: Boolean = false): RequestOptionsImpl {
        raiseLevel(level)
        return when {
            returnCopy -> copyTo(RequestOptionsImpl(requestIdentity))
            else -> this
        }
    }

    fun raiseLevel(level: Int) = synchronized(this) { this.level = level.coerceAtLeast(this.level) }

    // raised by lock; 2 means disposed
    var level: Int = 0
        private set

    /**
     * Runs update when the current level is at most the field's level; otherwise a change of value
     * fails with code 310, while setting the same value again is accepted silently. Example: at
     * level 1, setting the level-0 token from "a" to "a" passes, from "a" to "b" fails.
     */
    fun <T> guardedSet(level: Int, value: T, old: T, update: () -> Unit) {
        synchronized(this) {
            if (this.level <= level) {
                update()
                return
            }
            if (value != old) {
                FailureImpl(code = 310, detailedCode = 240, message = "request options locked: $value != $old").raiseFailureException()
            }
        }
    }

    var flag: Boolean? = false
        get() = synchronized(this) { field }
        set(value) = guardedSet(0, value, field) { field = value }

    var explicitLocale: Locale? = null
        get() = if (field == systemLocale) null else field
    var systemLocale: Locale? = null

    private var posDataBuilder: BundleStore? = null

    /** Sets other non-null options */
    open fun copyTo(options: RequestOptionsImpl): RequestOptionsImpl {
        if (activityToResume != null) options.activityToResume = activityToResume
        if (flag != null) options.flag = flag
        if (compatibility != null) options.compatibility = compatibility
        if (token != null) options.token = token
        if (explicitLocale != null) options.explicitLocale = explicitLocale
        systemLocale?.let { options.systemLocale = it }
        if (switchBackTimeout != null) options.switchBackTimeout = switchBackTimeout
        if (posData != null) options.posData = posData
        options.processingUpdates = processingUpdates
        return options
    }

    @Suppress("UNCHECKED_CAST")
    final override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T = when (type.delegate()) {
        OutputTypes.STRING -> toText(alternate)
        OutputTypes.SHORT_STRING -> toShortString()
        OutputTypes.JSON -> toJson(alternate)
        // Builds the JSON string first through a recursive toOutput call with the localised JSON
        // type, then converts that string into an object.
        OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(localiseOutput(OutputTypes.JSON, type), alternate, index, logLevel, tag))
        OutputTypes.CSV -> toCsv(alternate, index)
        OutputTypes.BUNDLE -> toBundle(alternate)
        else -> outputOrThrow(type, this, alternate, index, logLevel, tag)
    } as T

    open fun toBundle(alternate: Boolean) = toBundle(this, alternate)
    open fun toJson(alternate: Boolean) = toJson(this, alternate)
    open fun toShortString() = toDescription(this)
    open fun toText(alternate: Boolean) = toText(this, alternate)
    open fun toCsv(alternate: Boolean, index: Int?) = toCsv(this, alternate, index)

    final override fun immutable() = synchronized(this) { disposed }
    override fun toString() = toText(alternate = false)

    companion object {
        fun <T> OutputBuilder<T>.toBuilder(options: RequestOptionsImpl, alternate: Boolean, index: Int? = null): OutputBuilder<T> =
            append("requestId", options.requestId)
                .append("compatibility", options.compatibility, false)
                .append("token", options.token, false)
                .append("processingUpdates", options.processingUpdates, false)
                .append("appLocale", options.appLocale, false)
                .append("switchBackTimeout", options.switchBackTimeout, false)
                .append("posData", options.posData, false, alternate)

        private fun toBundle(options: RequestOptionsImpl, alternate: Boolean) = BundleOutput().toBuilder(options, alternate).build()
        private fun toCsv(options: RequestOptionsImpl, alternate: Boolean, index: Int?) = CsvBuilder(index = index).toBuilder(options, alternate, index).build()
        private fun toJson(options: RequestOptionsImpl, alternate: Boolean) = JsonOutput().toBuilder(options, alternate).build()
        private fun toDescription(options: RequestOptionsImpl): String =
            formatNamed(options, "RequestOptions", *arrayOf(options.compatibility, options.processingUpdates, options.switchBackTimeout))
        private fun toText(options: RequestOptionsImpl, alternate: Boolean): String = when {
            // The alternate form is the short description, holding only compatibility,
            // processingUpdates and switchBackTimeout.
            alternate -> toDescription(options)
            else -> formatNamed(
                options,
                "RequestOptions",
                *arrayOf(
                    options.compatibility,
                    options.processingUpdates,
                    options.switchBackTimeout,
                    options.appLocale,
                    options.activityToResume?.className,
                    options.posData
                )
            )
        }
    }
}
