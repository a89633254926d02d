/*
 * Status strings stored in PendingOnlineOrder.status, which defaults to AWAITING_PAYMENT.
 */
package com.veltevel.data.entities

object PendingOnlineOrderStatus {
    const val AWAITING_PAYMENT = "awaiting_payment"
    const val PAID = "paid"
    const val PREPAID_ONLINE = "prepaid_online"
}
