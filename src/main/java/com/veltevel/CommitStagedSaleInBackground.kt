/*
 * Suspends until the view model's commit of the staged sale returns, passing null as its argument.
 */
package com.veltevel

internal suspend fun MainActivity.commitStagedSaleInBackground() {
        viewModel.commitStagedSale(null)
    }
