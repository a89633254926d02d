/*
 * Maps a type and a name to a shared constant of that type, for the transaction, tipping,
 * privilege, payment processor and key types it supports. A name found in the type's known entries
 * yields that entry. Any other name yields a placeholder of the type's meta class, which is cached
 * so the same name returns the same instance. Lookups and cache writes in resolve happen under a
 * lock on this object.
 */
package io.renbeza.client.meta.bundle

import io.renbeza.client.Privilege
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.PaymentProcessorConstant
import io.renbeza.client.domain.TippingVariant
import io.renbeza.client.domain.TransactionCvm
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.FailureImpl

internal object ConstantRegistry {

    /**
     * Keys have the form typeName[name]; resolve reads and writes the map only under its lock.
     */
    val cache: MutableMap<String, ConstantValue> by lazy { HashMap<String, ConstantValue>() }

    fun <T> resolve(type: Class<T>, namer: Any?): T {

        synchronized(this) {

            // A null namer resolves as the name UNKNOWN and goes through the same lookup as any
            // other name.
            val name: String = namer?.toString() ?: "UNKNOWN"
            val typeName = type.name
            val key = "$typeName[$name]"
            var value: Any? = cache[key]
            if (value == null) {
                when (type) {
                    TransactionType::class.java -> {
                        value = TransactionTypeMeta.entries[name]
                        if (value == null) {
                            value = TransactionTypeMeta(name)
                        }
                    }
                    TransactionState::class.java -> {
                        value = TransactionStateMeta.entries[name]
                        if (value == null) {
                            value = TransactionStateMeta(name)
                        }
                    }
                    TransactionCvm::class.java -> {
                        value = TransactionCvmMeta.entries[name]
                        if (value == null) {
                            value = TransactionCvmMeta(name)
                        }
                    }
                    TippingVariant::class.java -> {
                        value = TippingVariantMeta.entries[name]
                        if (value == null) {
                            value = TippingVariantMeta(name)
                        }
                    }
                    Privilege::class.java -> {
                        value = PrivilegeMeta.entries[name]
                        if (value == null) {
                            value = PrivilegeMeta(name)
                        }
                    }
                    PaymentProcessor::class.java -> {
                        value = PaymentProcessorConstant.entries[name]
                        if (value == null) {
                            value = PaymentProcessorConstant(name)
                        }
                    }
                    RenbezaKeyType::class.java -> {
                        value = RenbezaKeyTypeMeta.entries[name]
                        if (value == null) {
                            value = RenbezaKeyTypeMeta(name)
                        }
                    }
                    else -> {
                        // Any other type is reported as failure 310 with detailed code 105, naming
                        // the key.
                        FailureImpl(
                            code = 310,
                            detailedCode = 105,
                            message = "!constant: $key").raiseFailureException()
                    }
                }
                // Only ConstantValue instances are cached. Because ConstantValue.equals compares
                // identity, reusing the cached placeholder keeps two lookups of one unknown name
                // equal.
                if (value is ConstantValue) {
                    cache[key] = value
                }
            }
            // Unchecked cast: the caller's type must match the branch that produced the value.
            return (value as T)
        }
    }

}
