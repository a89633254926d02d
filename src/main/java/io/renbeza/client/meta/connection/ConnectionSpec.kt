/*
 * Describes what a service connector binds and the intents it tries. The Factory builds one
 * private implementation in three variants that differ only in how intents are found: a resolver
 * queried with the bind argument, a single intent, or a fixed list. Every AppOptions member is
 * forwarded to the options given. ConnectorContext supplies the application and logger from a
 * plain Context.
 */
package io.renbeza.client.meta.connection

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import io.renbeza.client.meta.bundle2.IntentResolver
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.AppOptions

/**
 * What a [ServiceConnector] binds: its name, bind timeout and flags, and the intents to try for a
 * bind argument (from an [IntentResolver], one intent, or a fixed list).
 */
interface ConnectionSpec : AppOptions {

    val name: String

    val bindTimeout: Long

    val bindFlags: Int

    val context: Context get() = application

    /**
     * Only the resolver variant uses arg; the other two ignore it and return the same list on each
     * call.
     */
    fun intentsProvider(arg: Any?): List<Intent>

    fun packageNameOf(component: ComponentName): String = component.packageName

    /**
     * Uses the explicit component's short form when the intent names one, otherwise the intent's
     * own text.
     */
    fun toString(intent: Intent): String = intent.component?.flattenToShortString() ?: intent.toString()

    companion object {
        val FACTORY = Factory
    }

    object Factory {

        fun createWithResolver(options: AppOptions, name: String?, bindTimeout: Long, bindFlags: Int, resolver: IntentResolver<Service>): ConnectionSpec =
            Spec(options, name, bindTimeout, bindFlags) { arg -> resolver.resolveAll(arg) }

        fun createWithIntent(name: String?, options: AppOptions, intent: Intent, bindTimeout: Long, bindFlags: Int): ConnectionSpec =
            Spec(options, name, bindTimeout, bindFlags) { listOf(intent) }

        fun createWithList(options: AppOptions, name: String?, bindTimeout: Long, bindFlags: Int, intents: List<Intent>): ConnectionSpec =
            Spec(options, name, bindTimeout, bindFlags) { intents }
    }

    private class Spec(
        private val options: AppOptions,
        name: String?,
        override val bindTimeout: Long,
        override val bindFlags: Int,
        private val intents: (Any?) -> List<Intent>,
    ) : ConnectionSpec, AppOptions by options {

        /**
         * A null name becomes "service", which toString also returns.
         */
        override val name: String = name ?: "service"

        override fun intentsProvider(arg: Any?): List<Intent> = intents(arg)

        override fun toString(): String = name
    }
}

/**
 * The application and logger of a connector made for a plain [Context].
 */
class ConnectorContext(context: Context, override val log: Logger2) : AppOptions {

    /**
     * Prefers the application context; if that is not an Application, the context itself is cast,
     * which throws if it is not one either.
     */
    override val application: Application = context.applicationContext as? Application ?: context as Application
}
