/*
 * Returns the first store, in list order, whose name contains the configured text with case
 * ignored; a store with a null name never matches, and no match gives null.
 */
package io.renbeza.client.samples

import io.renbeza.client.Request
import io.renbeza.client.domain.Store

internal class ConfiguredOutcomeStoreFinder(private val name: String) : suspend (Request, List<Store>) -> Store? {
    override suspend fun invoke(request: Request, stores: List<Store>): Store? {
        return stores.firstOrNull() { it.name?.contains(name, true) == true }
    }
}
