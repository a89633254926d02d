/*
 * Commits any staged sale with no phone on the IO dispatcher, then shows the QR dialog.
 */
package com.veltevel.postsale

import androidx.appcompat.app.AppCompatActivity
import com.veltevel.ui.ProductListViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun phoneThenQrStep(viewModel: ProductListViewModel, activity: AppCompatActivity, sale: CompletedSale, onFinished: () -> Unit) {
    if (viewModel.hasStagedSale()) {
        withContext(Dispatchers.IO) {
            phoneThenQrCommit(viewModel)
        }
    }
    // This is checked after the commit, because the activity may have closed while it ran.
    if (!activity.isFinishing && !activity.isDestroyed) {
        activity.showPostSaleQrDialog(sale, viewModel, onFinished)
    }
}
