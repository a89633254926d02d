package com.veltevel.data.online

/**
 * Identifies an online order being paid on this till.
 *
 * @param orderId Id of the online order.
 * @param displayReference Reference value of the order.
 */
data class OnlineOrderPayContext(
    val orderId: String,
    val displayReference: String,
)
