/*
 * Process-wide singleton holding one nullable JSON string.
 */
package com.veltevel.data

object ReturnToBasketStore {
    /**
     * Volatile so a write on one thread is visible to other threads.
     */
    @Volatile
    var pendingReturnItemsJson: String? = null
}
