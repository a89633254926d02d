package io.renbeza.client.meta.dispatch

import io.renbeza.client.domain.Scheme

/**
 * Reads the supported schemes for the capability merge.
 */
internal object SchemesGetter : (RenbezaCapabilities) -> Set<Scheme> {
    override fun invoke(p1: RenbezaCapabilities): Set<Scheme> = p1.supportedSchemes
}
