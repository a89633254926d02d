/*
 * A name-backed TransactionType whose companion registry indexes every TransactionTypes constant
 * by name; duplicate names keep the last.
 */
package io.renbeza.client.meta.bundle

import io.renbeza.client.domain.TransactionType
import io.renbeza.client.domain.TransactionTypes

internal class TransactionTypeMeta(name: String) : ConstantValue(name), TransactionType {

    companion object : KeyedRegistry<TransactionType> {
        override val entries = TransactionTypes.values().associateBy { it.name }
    }

}
