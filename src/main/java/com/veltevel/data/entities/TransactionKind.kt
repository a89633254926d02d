/*
 * String constants for the values stored in Transaction.transactionKind.
 */
package com.veltevel.data.entities

object TransactionKind {
    const val SALE = "sale"
    const val TAB_ADD = "tab_add"
    const val TAB_SETTLEMENT = "tab_settlement"
}
