package io.renbeza.client

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import io.renbeza.client.domain.Integrator
import io.renbeza.client.meta.StatsOptions
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Options for a client. A new instance can also be made with [Builder].
 *
 * [resumed] holds whether the client starts in resumed state, and [resumedDeadline] the deadline
 * given with that state.
 */
open class ClientOptions @JvmOverloads constructor(
        context: Context,
        val integrator: Integrator,
        open val activityToResume: ComponentName? = null,
        override val handler: Handler? = null,
        open val logOptions: LogOptions? = null,
        open val failureHandler: FailureHandler? = null,
        open val requestHandler: RequestHandler? = null,
        open val clientHandler: ClientHandler? = null,
        open val stickiness: ClientStickiness = ClientStickiness.MEDIUM,
        open val compatibility: ClientCompatibility = ClientCompatibility.FULL,
        open val resumed: Boolean? = true,
        open val resumedDeadline: Long = 0,
        open val switchBackTimeout: Long? = null,
        open val statsOptions: StatsOptions? = null,
        override val threadNaming: Boolean = true,
) : Handled {

    /**
     * This is a hard cast, so a context whose applicationContext is not an Application fails here
     * with ClassCastException. The builder's context() uses a soft cast instead and fails later,
     * in build().
     */
    val application: Application = context.applicationContext as Application

    /** @return builder based on this instance */
    fun builder() = Builder(this)

    /** @return standard details printout */
    override fun toString() =
            "ClientOptions[$integrator; $compatibility; $stickiness]"

    /** Builder API of [ClientOptions] */
    class Builder() {

        /**
         * A null clientOptions leaves every field null, so context and integrator must still be
         * set before build(). The target is not taken from the options, so the copied integrator
         * is used unchanged unless target() is called.
         */
        constructor(clientOptions: ClientOptions?) : this() {
            application = clientOptions?.application
            integrator = clientOptions?.integrator
            logOptions = clientOptions?.logOptions
            statsOptions = clientOptions?.statsOptions
            // A copied compatibility below PARTIAL is raised again by build(), so rebuilding never
            // keeps a lower value.
            compatibility = clientOptions?.compatibility
            // This copies a possibly null resumed value as it is; build() passes null through
            // instead of falling back to true.
            resumed = clientOptions?.resumed
            stickiness = clientOptions?.stickiness
            handler = clientOptions?.handler
            threadNaming = clientOptions?.threadNaming
            activityToResume = clientOptions?.activityToResume
            failureHandler = clientOptions?.failureHandler
            requestHandler = clientOptions?.requestHandler
            clientHandler = clientOptions?.clientHandler
            resumedDeadline = clientOptions?.resumedDeadline
            switchBackTimeout = clientOptions?.switchBackTimeout
        }

        /**
         * This is used only in resolveIntegrator() and is never passed to ClientOptions directly.
         */
        private var target: RenbezaTarget? = null
        private var application: Application? = null
        private var integrator: Integrator? = null
        private var activityToResume: ComponentName? = null
        private var logOptions: LogOptions? = null
        private var statsOptions: StatsOptions? = null
        /**
         * Null means FULL in build(); any set value is raised to at least PARTIAL.
         */
        private var compatibility: ClientCompatibility? = null
        /**
         * Unlike the other flags, null is not replaced in build(). A builder that never calls
         * resumed() yields resumed = null, not the constructor default of true.
         */
        private var resumed: Boolean? = null
        /**
         * Null becomes MEDIUM in build().
         */
        private var stickiness: ClientStickiness? = null
        private var handler: Handler? = null
        /**
         * Null becomes true in build().
         */
        private var threadNaming: Boolean? = null
        private var failureHandler: FailureHandler? = null
        private var requestHandler: RequestHandler? = null
        private var clientHandler: ClientHandler? = null
        /**
         * Null becomes 0 in build(), the same as the constructor default.
         */
        private var resumedDeadline: Long? = null
        private var switchBackTimeout: Long? = null

        private fun resolveIntegrator(): Integrator {
            // This is checked at build time, not when setting, so a builder may be filled in any
            // order.
            val value = integrator ?: throw IllegalStateException("integrator required")
            val tgt = target
            // A new Integrator is made only when a target is set and differs from the integrator's
            // own. Otherwise the same instance is returned, and an unset target never clears the
            // integrator's target.
            return if (tgt != null && tgt != value.target) {
                Integrator(value.id, value.merchant, value.secret, value.environment, tgt, value.targetApps)
            } else {
                value
            }
        }

        fun context(context: Context) = apply {
            // A non-Application applicationContext leaves application null, so build() then throws
            // "application required" rather than failing here.
            application = context.applicationContext as? Application
        }

        /** Builds a new [ClientOptions] instance */
        fun build() =
                ClientOptions(
                        context = application ?: throw IllegalStateException("application required"),
                        integrator = resolveIntegrator(),
                        activityToResume = activityToResume,
                        handler = handler,
                        logOptions = logOptions,
                        failureHandler = failureHandler,
                        requestHandler = requestHandler,
                        clientHandler = clientHandler,
                        compatibility = compatibility?.coerceAtLeast(ClientCompatibility.PARTIAL) ?: ClientCompatibility.FULL,
                        resumed = resumed,
                        stickiness = stickiness ?: ClientStickiness.MEDIUM,
                        resumedDeadline = resumedDeadline ?: 0,
                        switchBackTimeout = switchBackTimeout,
                        statsOptions = statsOptions,
                        threadNaming = threadNaming ?: true
                )

        /** Builds the options and creates a new client with [Renbeza.newClient] */
        fun newClient(): Client = Renbeza.newClient(build())

        /** Either returns or creates a [Client], based on [Renbeza.clientOrNew] */
        fun clientOrNew(): Client = Renbeza.clientOrNew { build() }

        /** Sets the [RenbezaTarget] that the integrator is resolved with */
        fun target(target: RenbezaTarget?) = apply {
            // A null target keeps the integrator's own target.
            this.target = target
        }

        /** Sets the [io.renbeza.client.domain.Integrator] of the client */
        fun integrator(value: Integrator): Builder {
            // Each call replaces the previous integrator, and the target override is applied only
            // when build() runs.
            integrator = value
            return this
        }

        /** Sets the [Integrator] of the client */
        fun integrator(value: Integrator.Builder) = integrator(value.build())

        /** Sets the [ComponentName] of the activity to resume. */
        fun activityToResume(value: ComponentName?) = apply {
            activityToResume = value
        }

        /** Set [LogOptions] of the client */
        fun logOptions(value: LogOptions?) = apply {
            logOptions = value
        }

        /** Sets [LogOptions]  */
        @JvmOverloads
        fun logOptions(logLevel: Int, outputType: OutputType<*>? = null) = logOptions(LogOptions(logLevel, outputType))

        /** Sets [LogOptions].  */
        @Deprecated("As of 1.6.1, the use of 'dir' is deprecated", ReplaceWith("logOptions(logLevel, outputType)"))
        fun logOptions(logLevel: Int, outputType: OutputType<*>?, dir: File)  = logOptions(LogOptions(logLevel, outputType, dir))

        /** Sets [LogOptions] */
        @Deprecated("As of 1.6.1, the use of 'dir' is deprecated", ReplaceWith("logOptions(logLevel, outputType)"))
        fun logOptions(logLevel: Int, dir: File) = logOptions(logLevel, null, dir)

        /** Sets [StatsOptions] from the given log level, limits and callback ids. */
        @JvmOverloads
        fun statsOptions(
                logLevel: Int,
                requestLimit: Int = 3,
                waitLimit: Long? = null,
                execLimit: Long? = null,
                respLimit: Long? = null,
                durationTotalLimit: Long? = null,
                callbackIds: Collection<Int>? = null,
        ) = statsOptions(StatsOptions(
                logLevel = logLevel,
                callbackIds = callbackIds?.toSet(),
                requestsLimit = requestLimit,
                waitLimit = waitLimit,
                execLimit = execLimit,
                respLimit = respLimit,
                durationTotalLimit = durationTotalLimit
        ))

        /** Sets [StatsOptions] */
        fun statsOptions(value: StatsOptions?) = apply {
            statsOptions = value
        }

        /** Sets the compatibility of the client; [build] raises it to at least [ClientCompatibility.PARTIAL] */
        fun compatibility(value: ClientCompatibility?) = apply {
            // Null means FULL once built.
            compatibility = value
        }

        /** Sets whether this client starts up with resumed state. */
        fun resumed(value: Boolean?) = apply {
            resumed = value
        }

        /** Sets the deadline of the resumed state. */
        fun resumedDeadline(value: Long?) = apply {
            // Null means 0 once built.
            resumedDeadline = value
        }

        /** Sets the stickiness of the client. */
        fun stickiness(value: ClientStickiness?) = apply {
            stickiness = value
        }

        /** Sets the [Handler] of the client. */
        fun handler(value: Handler?) = apply {
            handler = value
        }

        /** Sets whether or not threads created by the client are named. */
        fun threadNaming(value: Boolean?) = apply {
            threadNaming = value
        }

        /** Sets the [FailureHandler] of the client builder from the given callback, if any. */
        fun failureHandler(onFailure: FailureHandlerOnFailure?) = apply {
            // A null callback keeps any handler already set, such as one copied from existing
            // options. This differs from the other setters, where null clears the value.
            if (onFailure != null) failureHandler = failureHandlerOf(onFailure)
        }

        /** Sets the [RequestHandler] of the client builder. */
        fun requestHandler(value: RequestHandler?) = apply {
            requestHandler = value
        }

        /** Sets the [RequestHandler] of the client builder from the given callbacks. */
        fun requestHandler(onRequest: RequestHandlerOnRequest? = null, onAbort: RequestHandlerOnAbort? = null, onRequestOptions: RequestHandlerOnRequestOptions) =
                requestHandler(requestHandlerOf(onRequest = onRequest, onAbort = onAbort, onRequestOptions = onRequestOptions))

        /** Sets the [ClientHandler] of the client builder. */
        fun clientHandler(value: ClientHandler?) = apply {
            clientHandler = value
        }

        /** Sets the switch back timeout, converted to milliseconds. */
        fun switchBackTimeout(value: Long?, unit: TimeUnit = TimeUnit.MILLISECONDS) = apply {
            // The value is stored in milliseconds, so (5, SECONDS) becomes 5000. Because
            // TimeUnit.convert saturates, a value too large to convert becomes Long.MAX_VALUE
            // rather than overflowing.
            switchBackTimeout = value?.let { TimeUnit.MILLISECONDS.convert(it, unit) }
        }

        /** Returns a string that just prints [Integrator] */
        override fun toString() = "$integrator"
    }

    /**
     * Creates a copy of this instance, where any given argument replaces the current value.
     * The compatibility of the copy is at least [ClientCompatibility.PARTIAL].
     */
    @JvmOverloads
    fun copy(
            logOptions: LogOptions? = this.logOptions,
            compatibility: ClientCompatibility = this.compatibility,
            stickiness: ClientStickiness = this.stickiness,
            handler: Handler? = this.handler,
            activityToResume: ComponentName? = this.activityToResume,
            failureHandler: FailureHandler? = this.failureHandler(),
            requestHandler: RequestHandler? = this.requestHandler(),
            clientHandler: ClientHandler? = this.clientHandler(),
            resumedDeadline: Long? = null,
            switchBackTimeout: Long? = null,
            statsOptions: StatsOptions? = null,
            threadNaming: Boolean = this.threadNaming,
            integrator: Integrator? = null,
    ) = ClientOptions(
            integrator = integrator ?: this.integrator,
            context = application,
            activityToResume = activityToResume,
            handler = handler,
            logOptions = logOptions,
            failureHandler = failureHandler,
            requestHandler = requestHandler,
            clientHandler = clientHandler,
            compatibility = compatibility.coerceAtLeast(ClientCompatibility.PARTIAL),
            resumed = resumed,
            stickiness = stickiness,
            resumedDeadline = resumedDeadline ?: this.resumedDeadline,
            switchBackTimeout = switchBackTimeout ?: this.switchBackTimeout,
            statsOptions = statsOptions ?: this.statsOptions,
            threadNaming = threadNaming,
    )
}
