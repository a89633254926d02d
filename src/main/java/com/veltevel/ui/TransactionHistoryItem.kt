/*
 * Entries for the history list: either a section header with its total, or a single transaction
 * row.
 */
package com.veltevel.ui

import com.veltevel.data.entities.Transaction

sealed class TransactionHistoryItem {
    data class Section(val title: String, val total: Double) : TransactionHistoryItem()
    data class Row(val transaction: Transaction) : TransactionHistoryItem()
}
