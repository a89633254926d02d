/*
 * Gives Scheme implementations a shared hash over id and name, and an equality that compares only
 * ids.
 */
package io.renbeza.client.meta.terminal

import io.renbeza.client.domain.Scheme

import java.util.Objects

internal object SchemeHelper {

    fun hashScheme(scheme: Scheme) = Objects.hash(scheme.id, scheme.name)

    fun equalsScheme(scheme: Scheme, other: Any?) = other is Scheme
            && (scheme === other || scheme.id == other.id)

}
