package com.veltevel.postsale

import com.veltevel.ui.ProductListViewModel

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Gives up after 8 seconds; a timeout counts as 0 uploaded.
 */
private suspend fun ProductListViewModel.awaitUploadedCount(): Int = withTimeoutOrNull(8000L) {
    uploadedCountRequest()
} ?: 0
