/*
 * Defines one Room row of the transactions table, holding amounts as Double and the item, payment,
 * discount and tender lines as JSON text. Fields with defaults may be left out when constructing;
 * createdAt then takes the clock time at construction, not at insert.
 */
package com.veltevel.data.entities

import androidx.room.Entity

/**
 * Only id forms the primary key, so a second row with the same id conflicts, and the insert's
 * conflict strategy decides what happens.
 */
@Entity(tableName = "transactions", primaryKeys = ["id"])
data class Transaction(
    val id: String,
    val clientTxnId: String,
    val reference: String,
    val itemsJson: String,
    val subtotal: Double,
    val taxTotal: Double,
    val total: Double,
    val paymentMethod: String,
    val paymentsJson: String? = null,
    val changeGiven: Double = 0.0,
    val storedSaleId: String? = null,
    /** [TransactionKind.SALE] or [TransactionKind.TAB_ADD] / [TransactionKind.TAB_SETTLEMENT]. */
    val transactionKind: String = TransactionKind.SALE,
    val transactionType: String = "sale",
    val status: String,
    val uploadedAt: Long? = null,
    val saleUuid: String? = null,
    val parentSaleUuid: String? = null,
    val staffUserId: String? = null,
    val customerPhone: String? = null,
    val customerEmail: String? = null,
    val ecomCustomerName: String? = null,
    val ecomType: String? = null,
    val hansDigest: String? = null,
    val memberId: String? = null,
    val memberNumber: String? = null,
    val priceLevelName: String? = null,
    val holdSyncUntilPhone: Boolean = false,
    val transactionDescription: String? = null,
    val discountLinesJson: String? = null,
    val tenderLinesJson: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
