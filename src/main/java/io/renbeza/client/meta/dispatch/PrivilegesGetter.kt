package io.renbeza.client.meta.dispatch

import io.renbeza.client.Privilege

/**
 * Reads the privileges for the capability merge.
 */
internal object PrivilegesGetter : (RenbezaCapabilities) -> Set<Privilege> {
    override fun invoke(p1: RenbezaCapabilities): Set<Privilege> = p1.privileges
}
