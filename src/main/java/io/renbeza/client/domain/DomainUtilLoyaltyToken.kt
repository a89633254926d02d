/*
 * Creates Scheme values by id and optional name, and destructures Scheme into id and name, and
 * LoyaltyToken into token, scheme, partial PAN, AID and acquirer AID.
 */
@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

internal fun schemeOf(id: Int, name: String? = null) =
    Scheme.of(id, name)

operator fun Scheme.component1() = id

operator fun Scheme.component2() = name

operator fun LoyaltyToken.component1() = token

operator fun LoyaltyToken.component2() = scheme

operator fun LoyaltyToken.component3() = partialPan

operator fun LoyaltyToken.component4() = aid

operator fun LoyaltyToken.component5() = acquirerAid
