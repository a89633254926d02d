/*
 * Reacts to each sync result from the view model by clearing it and then either prompting for the
 * sync secret when there is an error or showing a toast that summarises what was synced. Null
 * emissions are ignored. Counts of zero or below are left out of the summary. If every count is
 * left out, a longer warning toast appears instead.
 */
package com.veltevel

import android.widget.Toast
import com.veltevel.data.log.TillToast
import com.veltevel.ui.ProductListViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class SyncResultCollector(private val activity: MainActivity) : FlowCollector<ProductListViewModel.SyncResultWithUploads?> {
        override suspend fun emit(result: ProductListViewModel.SyncResultWithUploads?) {
            result?.let { syncResult ->
                activity.viewModel.clearSyncResult()
                if (syncResult.sync.error != null) {
                    // Only the prompt is shown on error, with no summary toast.
                    activity.showSyncSecretPromptDialog(syncResult.sync.error)
                } else {
                    // For example, 3 products and 2 uploaded transactions give "Synced: 3
                    // products, 2 transactions uploaded", in the order of the checks below.
                    val parts = mutableListOf<String>()
                    if (syncResult.sync.productGroups > 0) parts.add("${syncResult.sync.productGroups} product groups")
                    if (syncResult.sync.departmentGroups > 0) parts.add("${syncResult.sync.departmentGroups} dept groups")
                    if (syncResult.sync.departments > 0) parts.add("${syncResult.sync.departments} depts")
                    if (syncResult.sync.products > 0) parts.add("${syncResult.sync.products} products")
                    if (syncResult.sync.configurators > 0) parts.add("${syncResult.sync.configurators} configurators")
                    if (syncResult.transactionsUploaded > 0) parts.add("${syncResult.transactionsUploaded} transactions uploaded")
                    // Empty only when every count was zero or negative.
                    if (parts.isNotEmpty()) {
                        TillToast.show(
                            activity,
                            "Synced: ${parts.joinToString(", ")}",
                            Toast.LENGTH_SHORT,
                        )
                    } else {
                        TillToast.show(
                            activity,
                            "Sync completed but no data returned. Check Sync URL, token and till ID.",
                            Toast.LENGTH_LONG,
                        )
                    }
                }
            }
        }
    }
