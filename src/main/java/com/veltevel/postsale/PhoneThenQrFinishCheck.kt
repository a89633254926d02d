/*
 * Once invoked, opens the post-sale QR dialog when the till config enables QR collection,
 * otherwise finishes straight away.
 */
package com.veltevel.postsale

import androidx.appcompat.app.AppCompatActivity
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.ui.ProductListViewModel

private class PhoneThenQrFinishCheck(
    private val activity: AppCompatActivity,
    private val cfg: TillConfigStore,
    private val sale: CompletedSale,
    private val viewModel: ProductListViewModel,
    private val onFinished: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // If the activity is finishing or destroyed, nothing runs and onFinished is never called.
        if (!activity.isFinishing && !activity.isDestroyed) {
            if (cfg.collectQrCodeEnabled) {
                activity.showPostSaleQrDialog(sale, viewModel, onFinished)
            } else {
                onFinished()
            }
        }
    }
}
