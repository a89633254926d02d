/*
 * Holds one sale's identifiers, basket items, payment details and change given. The last five
 * fields default to null, so callers may omit the stored-sale, table, member and price-level
 * values.
 */
package com.veltevel.postsale

import com.veltevel.ui.BasketItem

data class PendingSaleRecord(
    val clientTxnId: String,
    val reference: String,
    val items: List<BasketItem>,
    val paymentMethod: String,
    val paymentsJson: String?,
    val changeGiven: Double,
    val kineticTxnId: String?,
    val hansDigest: String?,
    val storedSaleId: String? = null,
    val tableName: String? = null,
    val memberId: String? = null,
    val memberNumber: String? = null,
    val priceLevelName: String? = null,
)
