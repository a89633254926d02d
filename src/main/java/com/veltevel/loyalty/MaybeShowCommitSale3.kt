/*
 * Commits the staged sale with null, identical in body to maybeShowCommitSale1.
 */
package com.veltevel.loyalty

import com.veltevel.ui.ProductListViewModel

suspend fun maybeShowCommitSale3(viewModel: ProductListViewModel) = viewModel.commitStagedSale(null)
