/*
 * Immutable outcome of a sale attempt; only success is required, others default to null or false.
 */
package com.veltevel.data

data class KineticSaleResult(
    val success: Boolean,
    val message: String? = null,
    val result: String? = null,
    val rawEventJson: String? = null,
    val hanDigest: String? = null,
    val cancelled: Boolean = false,
)
