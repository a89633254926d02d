/*
 * Adapts the loyalty-join step to persistAndContinue, passing the view model, activity and sale
 * through unchanged.
 */
package com.veltevel.loyalty

import androidx.appcompat.app.AppCompatActivity
import com.veltevel.postsale.CompletedSale
import com.veltevel.ui.ProductListViewModel

/**
 * Persist the loyalty-joined sale and continue the flow.
 */
internal suspend fun loyaltyJoinPersistAndContinue(
    phone: String,
    viewModel: ProductListViewModel,
    activity: AppCompatActivity,
    sale: CompletedSale
) {
    // The phone moves from first to last argument here.
    persistAndContinue(viewModel, activity, sale, phone)
}
