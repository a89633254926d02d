/*
 * Contract for a transaction type value: a name and an unknown flag.
 */
package io.renbeza.client.domain

interface TransactionType {

    val unknown: Boolean

    val name: String

    override fun toString(): String

}
