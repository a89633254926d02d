/*
 * Returns the supported actions with their compatibility; mergeCapabilities uses it as a getter.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility

internal object CompatibilityGetter : (RenbezaCapabilities) -> Map<Class<out Action<*>>, ClientCompatibility> {
    override fun invoke(p1: RenbezaCapabilities): Map<Class<out Action<*>>, ClientCompatibility> = p1.supportedActions
}
