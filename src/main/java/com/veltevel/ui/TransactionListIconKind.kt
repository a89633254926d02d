/*
 * Icon categories the resolver picks from before mapping each to resources.
 */
package com.veltevel.ui

enum class TransactionListIconKind {
    CASH,
    CARD,
    TABLE,
    LINK,
    VOID,
}
