/*
 * Maps each flag to the banner's visibility: true shows it, and false uses GONE so it takes no
 * layout space.
 */
package com.veltevel

import android.view.View
import android.widget.TextView

import kotlinx.coroutines.flow.FlowCollector

internal class RefundModeBannerCollector(
    private val banner: TextView
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        banner.visibility = if (value) View.VISIBLE else View.GONE
    }
}
