package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.sync.HazeSyncService

class ProductListViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Sealed, so a when over this result must handle both Success and Error.
     */
    sealed class TableSplitCompleteResult {
        data class Success(
            val clientTxnId: String,
            val childTableName: String
        ) : TableSplitCompleteResult()
        data class Error(val message: String) : TableSplitCompleteResult()
    }

    data class TableSplitPaymentPreview(
        val items: List<BasketItem>,
        val total: Double,
        val sourceTableName: String
    )

    data class TableSplitLineSelection(
        val displayIndex: Int,
        val item: BasketItem
    )

    /**
     * transactionsUploaded defaults to 0, so wrapping a sync result with no upload step reports
     * zero uploads.
     */
    data class SyncResultWithUploads(
        val sync: HazeSyncService.SyncResult,
        val transactionsUploaded: Int = 0
    )
}
