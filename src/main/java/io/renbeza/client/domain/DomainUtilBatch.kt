/*
 * Resolves batch types from a Char, String or Int code through BatchType.Types.of, and
 * destructures a Batch in the order number, type, date, currency, amount, tips and surcharges.
 */
@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

fun batchTypeOf(type: Char) =
    BatchType.Types.of(type)

fun batchTypeOf(type: String?) =
    BatchType.Types.of(type)

@Deprecated("As of 1.7.1, use batchTypeOf(char)", replaceWith = ReplaceWith("batchTypeOf(char)"))
fun batchTypeOf(type: Int) =
    BatchType.Types.of(type)

operator fun Batch.component1() = batchNumber

operator fun Batch.component2() = batchType

operator fun Batch.component3() = date

operator fun Batch.component4() = currency

operator fun Batch.component5() = amount

operator fun Batch.component6() = tips

operator fun Batch.component7() = surcharges
