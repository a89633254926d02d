/*
 * Asks the client for the sale's receipt scan status; any exception counts as not scanned.
 */
package com.veltevel.postsale

import com.veltevel.data.api.HazeSyncApiClient

internal suspend fun scanReceiptDelivered(client: HazeSyncApiClient, sale: CompletedSale): Boolean = try {
    client.getReceiptScanStatus(sale.clientTxnId)
} catch (_: Exception) { false }
