/*
 * Toggles the refund banner when return mode or basket items change, combining both flows into one
 * visibility flag.
 */
package com.veltevel

import android.widget.TextView

import kotlinx.coroutines.flow.combine

internal suspend fun MainActivity.collectRefundModeBanner(banner: TextView) {
    combine(viewModel.returnModeNextSale, viewModel.basketDisplayItems) { returnMode, items ->
        refundModeBannerVisible(returnMode, items)
    }.collect(RefundModeBannerCollector(banner))
}
