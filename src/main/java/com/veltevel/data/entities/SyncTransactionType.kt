/*
 * String constants that name each kind of transaction as a plain lowercase text value.
 */
package com.veltevel.data.entities

object SyncTransactionType {
    const val SALE = "sale"
    const val RETURN = "return"
    const val NO_SALE = "no_sale"
    const val CANCELLED = "cancelled"
    const val ONLINE_PAYMENT = "online_payment"
}
