/*
 * Known transaction types, purchase or refund, each with a writable unknown flag.
 */
package io.renbeza.client.domain

enum class TransactionTypes : TransactionType {

    PURCHASE,
    REFUND,
    ;

    override var unknown: Boolean = false

}
