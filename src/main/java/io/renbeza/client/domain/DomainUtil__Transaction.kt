/*
 * Adds destructuring operators and derived amount properties to Transaction, TransactionType,
 * TransactionState and TransactionCvm, and is exposed to Java through the multifile class
 * DomainUtil. The amount properties take parts of the total: amountSubtotal subtracts the tip and
 * surcharge from amount, and amountAdded is the difference between amount and that subtotal. Every
 * amount property except amountTip yields null when amount is null.
 */
@file:JvmName("DomainUtil")
@file:JvmMultifileClass

package io.renbeza.client.domain

import io.renbeza.client.Entity

/**
 * The operators give positional destructuring, as in val (entity, requestId, batchNumber, date) =
 * transaction.
 */
public inline operator fun Transaction.component1(): Entity = entity

public inline operator fun Transaction.component2(): String? = requestId

public inline operator fun Transaction.component3(): String? = batchNumber

/** The date of the transaction. */
public inline operator fun Transaction.component4(): Long = date

public inline operator fun Transaction.component5(): Aid = aid

public inline operator fun Transaction.component6(): String? = partialPan

public inline operator fun Transaction.component7(): Amount? = amount

public inline operator fun Transaction.component8(): TransactionType? = type

public inline operator fun Transaction.component9(): TransactionState? = state

/**
 * With amount 1000, tip 100 and surcharge 50, the subtotal is 850 and this yields 150.
 */
public val Transaction.amountAdded: Amount? get() = amount?.minus(amountSubtotal)

public val Transaction.amountSubtotal: Amount? get() = amount?.minus(tip?.amount)?.minus(surcharge)

/**
 * The surcharge is a plain number, so it is wrapped in the currency of amount. The result is null
 * if either value is null.
 */
public val Transaction.amountSurcharge: Amount? get() = amount?.let { amount -> surcharge?.toLong()?.let { amountOf(it, amount.currency) } }

public val Transaction.amountTip: Amount? get() = tip?.amount

public val Transaction.amountWithoutSurcharge: Amount? get() = amount?.minus(surcharge)

public val Transaction.amountWithoutTip: Amount? get() = amount?.minus(amountTip)


public inline operator fun TransactionType.component1(): String? = name

/** True if [name] is unknown. */
public inline operator fun TransactionType.component2(): Boolean = unknown

public inline operator fun TransactionState.component1(): String? = name

public inline operator fun TransactionState.component2(): Boolean = unknown

public inline operator fun TransactionState.component3(): Boolean = final

public inline operator fun TransactionCvm.component1(): String? = name

public inline operator fun TransactionCvm.component2(): Boolean = unknown
