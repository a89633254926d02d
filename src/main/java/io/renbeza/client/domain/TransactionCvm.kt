/*
 * Contract for a transaction CVM value: a name and an unknown flag.
 */
package io.renbeza.client.domain

interface TransactionCvm {

    val unknown: Boolean

    val name: String

    override fun toString(): String

}
