package com.veltevel.postsale

/** Result of a completed sale, used for post-sale prompts (e.g. loyalty join). */
data class CompletedSale(
    val clientTxnId: String,
    val reference: String,
    val total: Double,
    val storedSaleSettlement: Boolean = false,
)
