/*
 * Known transaction states. Every state except PROCESSING counts as final, and each has a writable
 * unknown flag.
 */
package io.renbeza.client.domain

enum class TransactionStates : TransactionState {

    PROCESSING,
    COMPLETED,
    DECLINED,
    CANCELLED,
    FAILED,
    ;

    override var unknown: Boolean = false

    override val final: Boolean
        get() = this != PROCESSING

}
