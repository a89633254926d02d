package com.veltevel.postsale

import com.veltevel.data.api.HazeSyncApiClient

/**
 * Any exception from the status call is reported as not scanned.
 */
private suspend fun isReceiptScanned(client: HazeSyncApiClient, sale: CompletedSale): Boolean = try {
    client.getReceiptScanStatus(sale.clientTxnId)
} catch (_: Exception) { false }
