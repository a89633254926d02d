/*
 * Continues post-sale handling without loyalty by passing null as persistAndContinue's last
 * argument; the sale itself may also be null.
 */
package com.veltevel.loyalty

import androidx.appcompat.app.AppCompatActivity
import com.veltevel.postsale.CompletedSale
import com.veltevel.ui.ProductListViewModel

suspend fun continueWithoutLoyaltyPhone(
    viewModel: ProductListViewModel,
    activity: AppCompatActivity,
    sale: CompletedSale?
) {
    persistAndContinue(viewModel, activity, sale, null)
}
