package io.renbeza.client.domain

import io.renbeza.client.meta.bundle.ConstantValue
import io.renbeza.client.meta.bundle.KeyedRegistry

/**
 * Placeholder for payment processor names that are not in PaymentProcessors. It is declared in the
 * package of PaymentProcessor, whose sealed interface admits implementations from there only.
 */
internal class PaymentProcessorConstant(name: String) : ConstantValue(name), PaymentProcessor {

    companion object : KeyedRegistry<PaymentProcessor> {

        /**
         * Keyed by enum constant name, the same string ConstantRegistry looks up.
         */
        override val entries: Map<String, PaymentProcessors> = PaymentProcessors.values().associateBy { it.name }

    }

}
