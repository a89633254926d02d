/*
 * Watches the unprinted print-job count. While the count is above zero, the indicator is visible,
 * tinted red and flashing; at zero or below, the tint and animation are removed and the indicator
 * is hidden.
 */
package com.veltevel

import android.graphics.Color
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageButton

/** Keeps the unprinted print-job indicator in sync with [com.veltevel.ui.ProductListViewModel.unprintedPrintJobCount]. */
internal class PrintJobIndicatorCollector(
    private val activity: MainActivity,
    private val indicator: ImageButton,
) {
    suspend fun run() {
        activity.viewModel.unprintedPrintJobCount.collect { count ->
            if (count > 0) {
                indicator.visibility = View.VISIBLE
                indicator.setColorFilter(Color.parseColor("#dc2626"))
                // Clearing first means the flash restarts from the beginning each time a positive
                // count is emitted.
                indicator.clearAnimation()
                val flash = AnimationUtils.loadAnimation(activity, R.anim.flash_red)
                indicator.startAnimation(flash)
            } else {
                indicator.clearAnimation()
                indicator.colorFilter = null
                indicator.visibility = View.GONE
            }
        }
    }
}
