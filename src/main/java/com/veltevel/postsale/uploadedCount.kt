/*
 * Commits a staged sale and yields 1; otherwise it yields the result of flushing pending uploads.
 */
package com.veltevel.postsale

import com.veltevel.ui.ProductListViewModel

internal suspend fun flushStagedSale(viewModel: ProductListViewModel) =
    if (viewModel.hasStagedSale()) {
        viewModel.commitStagedSale(null)
        1
    } else {
        viewModel.flushPendingTransactionUploadNow()
    }
