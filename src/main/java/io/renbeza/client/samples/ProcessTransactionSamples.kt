package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme

/**
 * Demonstrates how to process a transaction with a request of its own.
 */
object ProcessTransactionSamples {

    /**
     * Demonstrates how to request a payment of [amount], with the default card scheme when [scheme] is `null`, and
     * process it. The outcome is logged by [PaymentSample].
     *
     * @return whether the request was accepted
     */
    @JvmStatic
    fun paymentTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null, requestCode: Long? = null): Boolean {

        val log = client.log

        val payment = PaymentSample(amount, scheme, log)

        return client.transactionManager.requestFor(payment, requestCode) {
            log("Got request id for payment: (%s, %s) -> %s", it.id, requestCode ?: "no code", payment)
            it.process()
        }

    }

}
