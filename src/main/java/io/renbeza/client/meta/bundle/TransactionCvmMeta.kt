/*
 * A name-backed TransactionCvm whose companion registry indexes every TransactionCvms constant by
 * name; duplicate names keep the last.
 */
package io.renbeza.client.meta.bundle

import io.renbeza.client.domain.TransactionCvm
import io.renbeza.client.domain.TransactionCvms

internal class TransactionCvmMeta(name: String) : ConstantValue(name), TransactionCvm {

    companion object : KeyedRegistry<TransactionCvm> {
        override val entries = TransactionCvms.values().associateBy { it.name }
    }

}
