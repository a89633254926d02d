package com.veltevel.ui

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.veltevel.data.prefs.TillConfigStore

/**
 * Shared edge-to-edge handling: status bar + navigation bar.
 * On ECLINE hardware the system bars are hidden and no padding is applied.
 */
object SystemBarInsets {

    /**
     * Apply top + bottom (/left/right) system bar padding to [root], or zero padding on ECLINE hardware.
     * Registers its own [ViewCompat.setOnApplyWindowInsetsListener] on [root].
     */
    fun apply(activity: Activity, root: View) {
        val eclineHardware = TillConfigStore(activity).isEclineHardware
        // Content draws behind the system bars, so the listeners below decide all padding.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        if (eclineHardware) {
            hideSystemBars(activity)
            ViewCompat.setOnApplyWindowInsetsListener(root) { v, ins ->
                v.setPadding(0, 0, 0, 0)
                // Returning the insets unconsumed lets child views still receive them.
                ins
            }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(root) { v, ins ->
                val bars = ins.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                ins
            }
        }
        // Asks for an insets pass now so the new listener runs without waiting for the next
        // change.
        ViewCompat.requestApplyInsets(root)
    }

    /** Hide status + navigation bars; they can be shown transiently by swiping. */
    fun hideSystemBars(activity: Activity) {
        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars briefly, after which they hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
