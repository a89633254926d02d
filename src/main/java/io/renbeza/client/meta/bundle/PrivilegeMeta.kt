/*
 * Pairs a name-backed Privilege with a companion registry indexing every Privileges constant by
 * name.
 */
package io.renbeza.client.meta.bundle

import io.renbeza.client.Privilege
import io.renbeza.client.Privileges

internal class PrivilegeMeta(name: String) : ConstantValue(name), Privilege {

    companion object : KeyedRegistry<Privilege> {
        override val entries = Privileges.values().associateBy { it.name }
    }

}
