/*
 * Reads the supported localised text ids for the capability merge.
 */
package io.renbeza.client.meta.dispatch

internal object IntegerSetGetter : (RenbezaCapabilities) -> Set<Int> {
    override fun invoke(p1: RenbezaCapabilities): Set<Int> = p1.supportedLocalisedTextIds
}
