/*
 * Pairs a receipt field's name with its value, builds read-only sets, and destructures
 * ReceiptToken into token and scheme.
 */
@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

import java.util.Collections

internal fun Receipt.nameAndValue(field: String) =
    name(field) to get(field)

/**
 * Duplicate elements collapse into one.
 */
internal fun <T> unmodifiableSetOf(vararg elements: T): Set<T> =
    Collections.unmodifiableSet(elements.toSet())

operator fun ReceiptToken.component1() = token

operator fun ReceiptToken.component2() = scheme
