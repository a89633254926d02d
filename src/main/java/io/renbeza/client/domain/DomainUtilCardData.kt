/*
 * Destructures CardData into AID, acquirer AID and consumer device, a CardToken into token and
 * provider, and a PaymentServiceProvider into id and name.
 */
@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

// --- CardData

operator fun CardData.component1() = aid

operator fun CardData.component2() = acquirerAid

operator fun CardData.component3() = consumerDevice

// --- CardToken

operator fun CardToken.component1() = token

operator fun CardToken.component2() = provider

// --- PaymentServiceProvider

operator fun PaymentServiceProvider.component1() = id

operator fun PaymentServiceProvider.component2() = name
