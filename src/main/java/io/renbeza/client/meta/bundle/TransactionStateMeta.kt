/*
 * A name-backed TransactionState whose companion registry indexes every TransactionStates constant
 * by name.
 */
package io.renbeza.client.meta.bundle

import io.renbeza.client.domain.TransactionState
import io.renbeza.client.domain.TransactionStates

internal class TransactionStateMeta(name: String) : ConstantValue(name), TransactionState{

    /**
     * Instances built from a name always report non-final.
     */
    override val final: Boolean = false

    companion object : KeyedRegistry<TransactionState> {
        override val entries = TransactionStates.values().associateBy { it.name }
    }

}
