/*
 * Reads the supported locales for the capability merge.
 */
package io.renbeza.client.meta.dispatch

import java.util.Locale

internal object LocalesGetter : (RenbezaCapabilities) -> Set<Locale> {
    override fun invoke(p1: RenbezaCapabilities): Set<Locale> = p1.supportedLocales
}
