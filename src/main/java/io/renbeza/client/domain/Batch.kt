/*
 * Describes a batch by its amount, surcharges and tips, currency, number, type and date; batches
 * are comparable and render as Output.
 */
package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.OutputType
import java.util.Currency

interface Batch : Comparable<Batch>, Output {

    val amount: Amount

    val surcharges: Amount

    val tips: Amount

    val currency: Currency

    val batchNumber: String

    val batchType: BatchType

    val date: Long

    override fun compareTo(other: Batch): Int

    override fun equals(other: Any?): Boolean
    override fun hashCode(): Int
    override fun toString(): String
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T

}
