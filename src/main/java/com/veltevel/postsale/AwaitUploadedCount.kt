/*
 * Runs flushStagedSale on this view model for at most eight seconds; a timeout yields 0.
 */
package com.veltevel.postsale

import com.veltevel.ui.ProductListViewModel

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun ProductListViewModel.uploadStagedSaleIfNeeded(): Int = withTimeoutOrNull(8000L) {
    flushStagedSale(this@uploadStagedSaleIfNeeded)
} ?: 0
