package com.veltevel.postsale

import com.veltevel.ui.ProductListViewModel

/** Commits the staged sale without a customer phone. */
private suspend fun runPostSaleFlowCommit(viewModel: ProductListViewModel): String =
    viewModel.commitStagedSale(customerPhone = null)
