package io.renbeza.client.meta.bundle2

import android.app.Application
import io.renbeza.client.meta.util.AppOptions
import io.renbeza.client.meta.util.formatDefault

/**
 * [ResolverOptions] are a collection of settings for an [IntentResolver].
 *
 * @see DEFAULT
 */
interface ResolverOptions : AppOptions {

    /**
     * The remote packages to be addressed.
     *
     * If absent, then any package can be addressed.
     */
    val remoteNames: List<RemotePackage>?

    /**
     * Whether the producing should target external component only, or, including
     * internal components as well.
     * 
     * Defaults to `true`.
     */
    val isExternal: Boolean
        get() = true

    /**
     * Whether to use verbose mode while producing and interpret the resulting intent.
     * 
     * Defaults to `false`.
     */
    val isVerbose: Boolean
        get() = false

    /**
     * The [ResolverOptions] factory.
     */
    object ResolverOptionsFactory {

        /**
         * Creates a new [ResolverOptions] with the specified arguments.
         *
         * @param app The app options.
         * @param external Whether external or internal options.
         * @param verbose Whether verbose or brief options.
         * @param remoteNames The optional remote package names.
         * @see ResolverOptions.isExternal
         * @see ResolverOptions.isVerbose
         * @see ResolverOptions.remoteNames
         */
        fun create(
            app: AppOptions,
            external: Boolean,
            verbose: Boolean = false,
            vararg remoteNames: RemotePackage
        ): ResolverOptions = ResolverOptionsImpl(
            app, external, verbose, remoteNames
        )

        /**
         * The default [ResolverOptions] implementation.
         */
        private class ResolverOptionsImpl(
            app: AppOptions,
            override val isExternal: Boolean,
            override val isVerbose: Boolean,
            remoteNames: Array<out RemotePackage>
        ) : ResolverOptions {

            // The application and logger are copied from the given app options at creation.
            override val application: Application = app.application

            override val log = app.log

            // An empty vararg becomes null, meaning any package. IntentResolver then substitutes
            // the wildcard.
            override val remoteNames: List<RemotePackage>? =
                if (remoteNames.isEmpty()) null else remoteNames.toList()

            override fun toString(): String {
                return formatDefault(this)
            }

        }

    }

    /**
     * The default [ResolverOptions] factory instance.
     *
     * @see ResolverOptionsFactory
     */
    companion object {

        /**
         * DEFAULT is the factory object itself, so DEFAULT.create(...) builds options. isExternal
         * must be passed explicitly there, unlike the interface default of true.
         */
        val DEFAULT = ResolverOptionsFactory

    }

}
