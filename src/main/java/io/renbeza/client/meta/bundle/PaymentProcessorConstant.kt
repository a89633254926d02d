package io.renbeza.client.meta.bundle

import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.PaymentProcessors

/**
 * Placeholder for payment processor names that are not in PaymentProcessors.
 */
internal class PaymentProcessorConstant(name: String) : ConstantValue(name), PaymentProcessor {

    companion object : Dispatcher<PaymentProcessor> {

        /**
         * Keyed by enum constant name, the same string ConstantRegistry looks up.
         */
        override val byName: Map<String, PaymentProcessors> = PaymentProcessors.values().associateBy { it.name }

    }

}
