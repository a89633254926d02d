package io.renbeza.client.meta.dispatch

import io.renbeza.client.domain.TippingVariant

/**
 * Reads the supported tipping variants for the capability merge.
 */
internal object TippingVariantsGetter : (RenbezaCapabilities) -> Set<TippingVariant> {
    override fun invoke(p1: RenbezaCapabilities): Set<TippingVariant> = p1.supportedTippingVariants
}
