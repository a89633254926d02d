/*
 * Shows a tinted, flashing indicator while the network warning flag is true, and hides it with the
 * tint and animation cleared when the flag is false.
 */
package com.veltevel

import android.graphics.Color
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageButton

import kotlinx.coroutines.flow.FlowCollector

internal class SyncNetworkWarningCollector(
    private val indicator: ImageButton,
    private val activity: MainActivity
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) {
            indicator.visibility = View.VISIBLE
            indicator.setColorFilter(Color.parseColor("#dc2626"))
            // On a repeated true emission, any running flash is stopped before a fresh one is
            // loaded and started.
            indicator.clearAnimation()
            val anim = AnimationUtils.loadAnimation(activity, R.anim.flash_red)
            indicator.startAnimation(anim)
        } else {
            indicator.clearAnimation()
            indicator.setColorFilter(null)
            indicator.visibility = View.GONE
        }
    }
}
