/*
 * Contract for a transaction state: its name, an unknown flag, and whether it is final.
 */
package io.renbeza.client.domain

interface TransactionState {

    val final: Boolean

    val unknown: Boolean

    val name: String

    override fun toString(): String

}
