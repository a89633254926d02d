package io.renbeza.client.meta.bundle

import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.RenbezaKeyTypes

internal class RenbezaKeyTypeMeta(name: String) : ConstantValue(name), RenbezaKeyType {

    companion object : KeyedRegistry<RenbezaKeyType> {
        /**
         * Maps each RenbezaKeyTypes constant by its name; on a duplicate name the last one wins.
         */
        override val entries = RenbezaKeyTypes.values().associateBy { it.name }
    }

}
