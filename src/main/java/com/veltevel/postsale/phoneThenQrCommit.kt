package com.veltevel.postsale

import com.veltevel.ui.ProductListViewModel

/** Commits the staged sale without a customer phone. */
internal suspend fun phoneThenQrCommit(viewModel: ProductListViewModel): String =
    viewModel.commitStagedSale(customerPhone = null)
