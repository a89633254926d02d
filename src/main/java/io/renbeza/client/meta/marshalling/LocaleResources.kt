/*
 * Builds and caches Android Resources for a given Locale, so strings can be looked up in a
 * language other than the device's. Each locale's Resources object is created once from a copy of
 * the application configuration and then reused.
 */
package io.renbeza.client.meta.marshalling

import android.app.Application
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object LocaleResources {

    private val resourceCache = ConcurrentHashMap<Locale, Resources>()

    /**
     * Copying the configuration first means setLocale changes only this new object and leaves the
     * application's own configuration untouched.
     */
    fun createConfiguration(application: Application, locale: Locale): Configuration = Configuration(application.resources.configuration).also {
        it.setLocale(locale)
    }

    /**
     * A null locale is treated as English, so the lookup always has a concrete locale to use.
     */
    fun getString2(application: Application, locale: Locale?, id: Int): String =
            getResources2(application, locale ?: Locale.ENGLISH).getString(id)

    fun getResources2(application: Application, locale: Locale): Resources =
            resourceCache.getOrPut(locale) {
                application.createConfigurationContext(createConfiguration(application, locale)).resources
            }

    /**
     * Prints only the cached locales, for example "[en, da]".
     */
    override fun toString(): String = resourceCache.keys.toString()
}
