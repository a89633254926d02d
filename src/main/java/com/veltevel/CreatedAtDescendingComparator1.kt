/*
 * Orders transactions newest first by passing createdAt to compareValues with the arguments
 * swapped.
 */
package com.veltevel

import com.veltevel.data.entities.Transaction

class CreatedAtDescendingComparator1<T> : Comparator<Transaction> {
    override fun compare(a: Transaction, b: Transaction): Int =
        compareValues(b.createdAt, a.createdAt)
}
