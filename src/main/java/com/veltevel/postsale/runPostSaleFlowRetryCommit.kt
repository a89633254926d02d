/*
 * Commits the staged sale with no customer phone and returns its string result.
 */
package com.veltevel.postsale

import com.veltevel.ui.ProductListViewModel

private suspend fun runPostSaleFlowRetryCommit(viewModel: ProductListViewModel): String =
    viewModel.commitStagedSale(customerPhone = null)
