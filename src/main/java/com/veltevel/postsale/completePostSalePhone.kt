/*
 * Finishes a sale's phone step. With no staged sale, it attaches the phone to the existing
 * transaction, flushes uploads and records electronic delivery. Otherwise it commits the staged
 * sale with the phone.
 */
package com.veltevel.postsale

import androidx.appcompat.app.AppCompatActivity
import com.veltevel.compliance.receipts.ReceiptPrintPolicy
import com.veltevel.ui.ProductListViewModel

internal suspend fun completePostSalePhone(
    viewModel: ProductListViewModel,
    normalizedOrNull: String?,
    activity: AppCompatActivity,
    sale: CompletedSale
) {
    if (!viewModel.hasStagedSale()) {
        // With no phone and nothing staged, it returns without flushing uploads.
        if (normalizedOrNull == null) return
        viewModel.updateCustomerPhone(sale.clientTxnId, normalizedOrNull)
        viewModel.flushPendingTransactionUploadNow()
        ReceiptPrintPolicy.recordElectronicDelivery(activity.applicationContext, sale.clientTxnId)
    } else {
        val txnId = viewModel.commitStagedSale(normalizedOrNull)
        // Delivery is recorded against the id returned by the commit.
        if (normalizedOrNull != null) {
            ReceiptPrintPolicy.recordElectronicDelivery(activity.applicationContext, txnId)
        }
    }
}
