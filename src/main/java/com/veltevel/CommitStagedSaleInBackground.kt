package com.veltevel

private suspend fun MainActivity.commitStagedSaleInBackground() {
        // Passes null to commitStagedSale; the caller launches it on the IO dispatcher.
        viewModel.commitStagedSale(null)
    }
