@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

/** The payment processor of the acquirer terminal this AID is configured on. */
fun AcquirerAid.getProcessor(): PaymentProcessor? = acquirerTerminal?.processor
